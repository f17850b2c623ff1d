/*
 * Stand-in for the libaums library (me.jahnen.libaums:core): the bulk-only transport's
 * 31-byte command block wrapper.
 */
package me.jahnen.libaums.core.driver.scsi.commands

import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class CommandBlockWrapper(
    var dCbwDataTransferLength: Int,
    val direction: Direction,
    private val bCbwLun: Byte,
    private val bCbwcbLength: Byte,
) {
    enum class Direction { IN, OUT, NONE }

    var dCbwTag = 0

    /** Writes the 15-byte header; subclasses append their command block after it. */
    open fun serialize(buffer: ByteBuffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(SIGNATURE)
        buffer.putInt(dCbwTag)
        buffer.putInt(dCbwDataTransferLength)
        buffer.put(if (direction == Direction.IN) 0x80.toByte() else 0)
        buffer.put(bCbwLun)
        buffer.put(bCbwcbLength)
    }

    companion object {
        const val SIZE = 31
        const val SIGNATURE = 0x43425355
    }
}
