/*
 * Turns raw installer progress into what the install screen shows. forStep maps an InstallStage to
 * one of the five UI stages, marks earlier stages complete and later ones pending, and computes an
 * overall percentage; idle and success give the all-pending and all-complete ends. failure takes
 * the last presentation and marks the running stage, or else the first pending one, as failed,
 * keeping the percentage already reached.
 */
package com.bellaria.app

import com.bellaria.app.install.InstallStage

object InstallProgressPresenter {
    fun idle(): InstallProgressPresentation {
        return InstallProgressPresentation(
            stageStates = List(InstallUiStage.entries.size) { InstallUiStageState.PENDING },
            overallPercent = 0,
            actionState = InstallActionState.IDLE
        )
    }

    fun forStep(stage: InstallStage, stagePercent: Int): InstallProgressPresentation {
        // UNKNOWN maps to null, so it resets the view to idle instead of advancing it.
        val activeStage = stage.toUiStage() ?: return idle()
        val normalizedStagePercent = stagePercent.coerceIn(0, 100)
        // Each UI stage is worth 20 percent, plus a fifth of the stage percent: DATA_PARTITION
        // (ordinal 2) at 50 gives 40 + 10 = 50, and FINAL_CHECKS at 100 gives 80 + 20 = 100.
        return InstallProgressPresentation(
            stageStates = InstallUiStage.entries.map { uiStage ->
                when {
                    uiStage.ordinal < activeStage.ordinal -> InstallUiStageState.COMPLETE
                    uiStage.ordinal > activeStage.ordinal -> InstallUiStageState.PENDING
                    // The current stage already shows complete once it reports 100, before the
                    // next stage arrives.
                    normalizedStagePercent == 100 -> InstallUiStageState.COMPLETE
                    else -> InstallUiStageState.ACTIVE
                }
            },
            overallPercent = activeStage.ordinal * 20 + normalizedStagePercent / 5,
            actionState = if (activeStage == InstallUiStage.FINAL_CHECKS) {
                InstallActionState.VERIFYING
            } else {
                InstallActionState.FLASHING
            }
        )
    }

    fun success(): InstallProgressPresentation {
        return InstallProgressPresentation(
            stageStates = List(InstallUiStage.entries.size) { InstallUiStageState.COMPLETE },
            overallPercent = 100,
            actionState = InstallActionState.SUCCESS
        )
    }

    fun failure(current: InstallProgressPresentation): InstallProgressPresentation {
        val failingIndex = current.stageStates.indexOf(InstallUiStageState.ACTIVE)
        val index = if (failingIndex >= 0) {
            failingIndex
        } else {
            // With no active stage, the first pending one is blamed; if every stage is complete,
            // index is -1 and no stage is marked failed.
            current.stageStates.indexOf(InstallUiStageState.PENDING)
        }

        return current.copy(
            stageStates = current.stageStates.mapIndexed { stageIndex, state ->
                if (stageIndex == index) InstallUiStageState.FAILED else state
            },
            actionState = InstallActionState.FAILED
        )
    }

    private fun InstallStage.toUiStage(): InstallUiStage? {
        return when (this) {
            InstallStage.MBR -> InstallUiStage.BOOT_RECORD
            InstallStage.CORE -> InstallUiStage.CORE_IMAGE
            InstallStage.PARTITION_1 -> InstallUiStage.DATA_PARTITION
            InstallStage.VENTOY -> InstallUiStage.VENTOY_EFI
            InstallStage.VERIFY -> InstallUiStage.FINAL_CHECKS
            InstallStage.UNKNOWN -> null
        }
    }
}
