/*
 * Snapshot the install screen renders: one state per UI stage, overall percent and action state.
 */
package com.bellaria.app

data class InstallProgressPresentation(
    val stageStates: List<InstallUiStageState>,
    val overallPercent: Int,
    val actionState: InstallActionState
)
