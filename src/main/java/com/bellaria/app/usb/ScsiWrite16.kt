/*
 * Builds a 16-byte write command wrapper; init stores the byte count and starting block that
 * serialize later emits.
 */
package com.bellaria.app.usb

import java.nio.ByteBuffer
import java.nio.ByteOrder

import me.jahnen.libaums.core.driver.scsi.commands.CommandBlockWrapper

internal class ScsiWrite16(lun: Byte) : CommandBlockWrapper(0, CommandBlockWrapper.Direction.OUT, lun, LENGTH) {
    private var blockAddress = 0L
    private var transferBlocks = 0

    /**
     * Example: 8192 bytes with 512-byte blocks gives a count of 16 blocks.
     */
    fun init(blockAddress: Long, transferBytes: Int, blockSize: Int) {
        dCbwDataTransferLength = transferBytes
        require(transferBytes % blockSize == 0) { "transfer bytes is not a multiple of block size" }
        require(blockAddress >= 0) { "block address must not be negative" }
        this.blockAddress = blockAddress
        transferBlocks = transferBytes / blockSize
    }

    override fun serialize(buffer: ByteBuffer) {
        super.serialize(buffer)
        // Big-endian order remains set on the caller's buffer afterwards, so the 8-byte address
        // and 4-byte count go out most significant byte first.
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.put(OPCODE)
        buffer.put(0.toByte())
        buffer.putLong(blockAddress)
        buffer.putInt(transferBlocks)
        buffer.put(0.toByte())
        buffer.put(0.toByte())
    }

    companion object {
        private const val OPCODE = 0x8A.toByte()
        private const val LENGTH = 16.toByte()
    }
}
