/*
 * Adapts a libaums driver whose blocks value is a last block address into one that reports a block
 * count; everything else is forwarded unchanged.
 */
package com.bellaria.app.usb

import java.nio.ByteBuffer

import me.jahnen.libaums.core.driver.BlockDeviceDriver

/**
 * Turns the last block address reported by the SCSI driver into a block count.
 */
internal fun normalizeLibaumsScsiBlockCount(reportedLastBlockAddress: Long): Long {
    require(reportedLastBlockAddress >= 0) {
        "Unexpected negative SCSI last block address: $reportedLastBlockAddress"
    }

    // For example, a reported last address of 999 yields 1000 blocks.
    return reportedLastBlockAddress + 1
}

internal class LibaumsScsiBlockDeviceAdapter(
    private val delegate: BlockDeviceDriver,
) : BlockDeviceDriver {
    override val blockSize: Int get() = delegate.blockSize

    /**
     * Recomputed on every access, so a negative value from the delegate throws each time.
     */
    override val blocks: Long get() = normalizeLibaumsScsiBlockCount(delegate.blocks)

    override fun init() = delegate.init()

    override fun read(deviceOffset: Long, buffer: ByteBuffer) {
        delegate.read(deviceOffset, buffer)
    }

    override fun write(deviceOffset: Long, buffer: ByteBuffer) {
        delegate.write(deviceOffset, buffer)
    }
}
