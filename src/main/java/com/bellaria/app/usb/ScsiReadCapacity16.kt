/*
 * Builds a 16-byte capacity query wrapper that expects a 32-byte reply, which
 * parseReadCapacity16Response then reads.
 */
package com.bellaria.app.usb

import java.nio.ByteBuffer
import java.nio.ByteOrder

import me.jahnen.libaums.core.driver.scsi.commands.CommandBlockWrapper

internal class ScsiReadCapacity16(lun: Byte) : CommandBlockWrapper(
    RESPONSE_LENGTH,
    CommandBlockWrapper.Direction.IN,
    lun,
    LENGTH,
) {
    override fun serialize(buffer: ByteBuffer) {
        super.serialize(buffer)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.put(OPCODE)
        buffer.put(SERVICE_ACTION)
        buffer.putLong(0)
        // The same 32 is sent as the allocation length, matching the transfer length given to the
        // base wrapper.
        buffer.putInt(RESPONSE_LENGTH)
        buffer.put(0)
    }

    companion object {
        const val RESPONSE_LENGTH = 32
        private const val OPCODE = 0x9E.toByte()
        private const val SERVICE_ACTION = 0x10.toByte()
        private const val LENGTH = 16.toByte()
    }
}
