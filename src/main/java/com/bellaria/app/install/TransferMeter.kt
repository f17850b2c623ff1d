/*
 * Turns cumulative byte counts into a smoothed transfer rate and a remaining-time estimate. The
 * first sample only sets the anchors. Later samples fold the instantaneous rate into an
 * exponential moving average, but only when both the byte count and the clock have advanced.
 * Estimates are withheld until a positive rate exists and enough time has passed since the first
 * sample. Call reset before reusing the meter for a new transfer.
 */
package com.bellaria.app.install

/** Feeds cumulative progress samples and returns a smoothed estimate. */
class TransferMeter(
    private val clockNanos: () -> Long = System::nanoTime,
    private val smoothingFactor: Double = DEFAULT_SMOOTHING,
    private val minElapsedNanos: Long = DEFAULT_MIN_ELAPSED_NANOS,
) {
    private var startNanos = -1L
    private var lastNanos = -1L
    private var lastBytes = -1L
    private var smoothedRate = 0.0

    fun reset() {
        startNanos = -1L
        lastNanos = -1L
        lastBytes = -1L
        smoothedRate = 0.0
    }

    fun onProgress(currentBytes: Long, totalBytes: Long): TransferEstimate? {
        require(currentBytes >= 0L && totalBytes >= 0L) { "Progress cannot be negative" }
        val now = clockNanos()

        if (lastNanos < 0L) { // first sample: anchor only, no dt yet
            startNanos = now
            lastNanos = now
            lastBytes = currentBytes
            return null
        }

        val deltaBytes = currentBytes - lastBytes
        val deltaNanos = now - lastNanos
        // A stalled or backward sample leaves the anchors in place, so the next delta spans the
        // whole stall.
        if (deltaBytes > 0L && deltaNanos > 0L) {
            val inst = deltaBytes * NANOS_PER_SECOND / deltaNanos
            // Example: a smoothed rate of 100 B/s, a new rate of 200 B/s and a factor of 0.4 give
            // 100 + 0.4 × 100 = 140 B/s.
            smoothedRate = if (smoothedRate <= 0.0) inst else smoothedRate + smoothingFactor * (inst - smoothedRate)
            lastNanos = now
            lastBytes = currentBytes
        }

        if (smoothedRate <= 0.0 || now - startNanos < minElapsedNanos) return null
        // If current exceeds total, the remaining bytes clamp to zero, giving a zero-second
        // estimate.
        val remaining = (totalBytes - currentBytes).coerceAtLeast(0L)
        return TransferEstimate(
            bytesPerSecond = smoothedRate,
            estimatedSecondsRemaining = remaining / smoothedRate,
        )
    }

    companion object {
        const val DEFAULT_SMOOTHING = 0.4
        // ~200 ms of real elapsed time before reporting ETA, measured across
        // samples.
        const val DEFAULT_MIN_ELAPSED_NANOS = 200_000_000L
        private const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
