package com.bellaria.app.install

/** A transfer rate and the time left at that rate, as TransferMeter estimates them. */
data class TransferEstimate(val bytesPerSecond: Double, val estimatedSecondsRemaining: Double)
