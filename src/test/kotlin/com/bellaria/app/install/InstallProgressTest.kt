/*
 * Checks two parts of install progress. The first is how installer step names map to InstallStage
 * and how InstallProgressPresenter turns a stage and percent into stage states, an overall percent
 * and an action state. The second is how TransferMeter turns byte counts into a smoothed rate and
 * a time-left estimate. The meter reads time from a lambda over a local var, so the test sets
 * elapsed time exactly.
 */
package com.bellaria.app.install

import com.bellaria.app.InstallActionState
import com.bellaria.app.InstallProgressPresenter
import com.bellaria.app.InstallUiStageState.ACTIVE
import com.bellaria.app.InstallUiStageState.COMPLETE
import com.bellaria.app.InstallUiStageState.FAILED
import com.bellaria.app.InstallUiStageState.PENDING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InstallProgressTest {
    @Test
    fun installerStepsMapToStagesAndPercent() {
        assertEquals(InstallStage.PARTITION_1, InstallStage.fromInstallerStep("PARTITION_1"))
        assertEquals(InstallStage.UNKNOWN, InstallStage.fromInstallerStep("UNKNOWN"))
        // Only exact stage names match, so a lowercase or unrelated step such as "gpt" falls back
        // to UNKNOWN.
        assertEquals(InstallStage.UNKNOWN, InstallStage.fromInstallerStep("gpt"))

        val core = InstallProgressPresenter.forStep(InstallStage.CORE, 50)
        // CORE is the second of five stages, so the stage before it is COMPLETE and the ones after
        // it are PENDING, while CORE at 50% yields 30 overall.
        assertEquals(listOf(COMPLETE, ACTIVE, PENDING, PENDING, PENDING), core.stageStates)
        assertEquals(30, core.overallPercent)
        // failure keeps the earlier states and turns only the ACTIVE stage into FAILED.
        val failed = InstallProgressPresenter.failure(core)
        assertEquals(listOf(COMPLETE, FAILED, PENDING, PENDING, PENDING), failed.stageStates)
        assertEquals(InstallActionState.VERIFYING, InstallProgressPresenter.forStep(InstallStage.VERIFY, 0).actionState)
        // An UNKNOWN step leaves the action IDLE whatever its percent.
        assertEquals(InstallActionState.IDLE, InstallProgressPresenter.forStep(InstallStage.UNKNOWN, 40).actionState)
    }

    @Test
    fun transferMeterSmoothsTheRateAndEstimatesTimeLeft() {
        var now = 0L
        val meter = TransferMeter(clockNanos = { now })
        // The first sample has no earlier time to measure against, so it gives no rate.
        assertNull(meter.onProgress(0, 40_000_000))
        now = 500_000_000
        // 5,000,000 bytes in 0.5 s is 10,000,000 B/s, and the remaining 35,000,000 bytes at that
        // rate take 3.5 s.
        val first = meter.onProgress(5_000_000, 40_000_000)!!
        assertEquals(10_000_000.0, first.bytesPerSecond, 0.1)
        assertEquals(3.5, first.estimatedSecondsRemaining, 0.001)
        now = 1_000_000_000
        // This interval alone is 10,000,000 bytes in 0.5 s, or 20,000,000 B/s, yet the expected
        // 14,000,000 lies between it and the earlier 10,000,000, so each sample is blended with
        // the previous rate rather than replacing it.
        assertEquals(14_000_000.0, meter.onProgress(15_000_000, 40_000_000)!!.bytesPerSecond, 0.1)
    }
}
