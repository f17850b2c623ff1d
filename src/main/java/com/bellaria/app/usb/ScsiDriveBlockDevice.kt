package com.bellaria.app.usb

import java.nio.ByteBuffer
import java.nio.ByteOrder

import me.jahnen.libaums.core.driver.BlockDeviceDriver
import me.jahnen.libaums.core.driver.scsi.ScsiBlockDevice
import me.jahnen.libaums.core.driver.scsi.commands.CommandBlockWrapper

/**
 * The library's 10-byte driver, extended to drives whose blocks lie past 32 bits: their size comes
 * from READ CAPACITY(16), and transfers whose last block lies past 32 bits go as READ(16)/WRITE(16).
 */
internal class ScsiDriveBlockDevice(
    private val driver: ScsiBlockDevice,
    private val lun: Byte = 0,
) : BlockDeviceDriver {
    private val adapter = LibaumsScsiBlockDeviceAdapter(driver)

    override var blockSize = 0
        private set
    override var blocks = 0L
        private set

    override fun init() {
        adapter.init()
        blockSize = adapter.blockSize
        blocks = adapter.blocks
        // READ CAPACITY(10) reports 0xFFFFFFFF when the last block address does not fit 32 bits.
        if (blocks > 0xFFFFFFFFL) {
            val response = ByteBuffer.allocate(ScsiReadCapacity16.RESPONSE_LENGTH)
            send(ScsiReadCapacity16(lun), response)
            val capacity = parseReadCapacity16Response(response)
            blockSize = capacity.blockLength
            blocks = normalizeLibaumsScsiBlockCount(capacity.lastBlockAddress)
        }
    }

    override fun read(deviceOffset: Long, buffer: ByteBuffer) {
        if (!requires16ByteCommand(deviceOffset, buffer.remaining() / blockSize)) return adapter.read(deviceOffset, buffer)
        transfer16(deviceOffset, buffer) { block, bytes -> ScsiRead16(lun).apply { init(block, bytes, blockSize) } }
    }

    override fun write(deviceOffset: Long, buffer: ByteBuffer) {
        if (!requires16ByteCommand(deviceOffset, buffer.remaining() / blockSize)) return adapter.write(deviceOffset, buffer)
        transfer16(deviceOffset, buffer) { block, bytes -> ScsiWrite16(lun).apply { init(block, bytes, blockSize) } }
    }

    fun synchronizeCache() = send(SynchronizeCache10(lun), null)

    /** Splits the buffer's remaining bytes into commands of at most MAX_TRANSFER bytes. */
    private fun transfer16(deviceOffset: Long, buffer: ByteBuffer, command: (Long, Int) -> CommandBlockWrapper) {
        var block = deviceOffset
        while (buffer.hasRemaining()) {
            val bytes = minOf(buffer.remaining(), MAX_TRANSFER)
            send(command(block, bytes), buffer)
            block += bytes / blockSize
        }
    }

    private fun send(command: CommandBlockWrapper, buffer: ByteBuffer?) {
        val status = driver.transferCommand(command, buffer)
        if (status != 0) throw InvalidCommandStatusException("${command.javaClass.simpleName} failed with status $status")
    }

    private class SynchronizeCache10(lun: Byte) : CommandBlockWrapper(0, Direction.NONE, lun, 10) {
        override fun serialize(buffer: ByteBuffer) {
            super.serialize(buffer)
            // Whole cache: address and block count zero.
            buffer.order(ByteOrder.BIG_ENDIAN).put(0x35.toByte()).put(ByteArray(9))
        }
    }

    private companion object {
        const val MAX_TRANSFER = 1024 * 1024
    }
}
