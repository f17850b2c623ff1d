/*
 * Stand-in for the libaums library (me.jahnen.libaums:core), written from Bellaria's callers:
 * a SCSI block device on the bulk-only transport, using 10-byte commands.
 */
package me.jahnen.libaums.core.driver.scsi

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import me.jahnen.libaums.core.driver.scsi.commands.CommandBlockWrapper
import me.jahnen.libaums.core.driver.scsi.commands.CommandBlockWrapper.Direction
import me.jahnen.libaums.core.driver.scsi.commands.CommandStatusWrapper
import me.jahnen.libaums.core.usb.BulkTransport

class ScsiBlockDevice(private val transport: BulkTransport, private val lun: Byte) : BlockDeviceDriver {
    override var blockSize = 0
        private set

    /** The last block address as READ CAPACITY(10) gives it, not a block count. */
    override var blocks = 0L
        private set

    private var tag = 0

    override fun init() {
        val response = ByteBuffer.allocate(8)
        transferChecked(Command10(READ_CAPACITY_10, Direction.IN, response.capacity()), response)
        blocks = response.getInt(0).toLong() and 0xFFFFFFFFL
        blockSize = response.getInt(4)
    }

    override fun read(deviceOffset: Long, buffer: ByteBuffer) = transfer(READ_10, Direction.IN, deviceOffset, buffer)

    override fun write(deviceOffset: Long, buffer: ByteBuffer) = transfer(WRITE_10, Direction.OUT, deviceOffset, buffer)

    /**
     * Sends the command, then its dCbwDataTransferLength bytes of data from or into the buffer's
     * position in the command's direction, and returns the status wrapper's status (0 is good).
     */
    fun transferCommand(command: CommandBlockWrapper, buffer: ByteBuffer?): Int {
        command.dCbwTag = ++tag
        val cbw = ByteArray(CommandBlockWrapper.SIZE)
        command.serialize(ByteBuffer.wrap(cbw))
        transport.bulkOut(ByteBuffer.wrap(cbw), cbw.size)
        val length = command.dCbwDataTransferLength
        if (buffer != null && length > 0) {
            if (command.direction == Direction.IN) transport.bulkIn(buffer, length) else transport.bulkOut(buffer, length)
        }
        val csw = ByteBuffer.allocate(CommandStatusWrapper.SIZE)
        transport.bulkIn(csw, CommandStatusWrapper.SIZE)
        val status = CommandStatusWrapper(csw)
        if (status.dCswTag != command.dCbwTag) throw IOException("Command status tag mismatch")
        return status.bCswStatus
    }

    private fun transferChecked(command: Command10, buffer: ByteBuffer) {
        val status = transferCommand(command, buffer)
        if (status != CommandStatusWrapper.COMMAND_PASSED) throw IOException("SCSI command failed with status $status")
    }

    /** Splits the buffer's remaining bytes into commands of at most MAX_TRANSFER bytes. */
    private fun transfer(opcode: Byte, direction: Direction, deviceOffset: Long, buffer: ByteBuffer) {
        var block = deviceOffset
        while (buffer.hasRemaining()) {
            val bytes = minOf(buffer.remaining(), MAX_TRANSFER)
            transferChecked(Command10(opcode, direction, bytes, block.toInt(), bytes / blockSize), buffer)
            block += bytes / blockSize
        }
    }

    private inner class Command10(
        private val opcode: Byte,
        direction: Direction,
        length: Int,
        private val address: Int = 0,
        private val count: Int = 0,
    ) : CommandBlockWrapper(length, direction, lun, 10) {
        override fun serialize(buffer: ByteBuffer) {
            super.serialize(buffer)
            buffer.order(ByteOrder.BIG_ENDIAN)
            buffer.put(opcode).put(0).putInt(address).put(0).putShort(count.toShort()).put(0)
        }
    }

    private companion object {
        const val READ_CAPACITY_10 = 0x25.toByte()
        const val READ_10 = 0x28.toByte()
        const val WRITE_10 = 0x2A.toByte()
        const val MAX_TRANSFER = 1024 * 1024
    }
}
