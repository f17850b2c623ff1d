/*
 * Stand-in for the libaums library (me.jahnen.libaums:core), written from Bellaria's callers:
 * the bulk-only transport's 13-byte command status wrapper.
 */
package me.jahnen.libaums.core.driver.scsi.commands

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the wrapper from the buffer's first 13 bytes: signature, tag, data residue, status. */
class CommandStatusWrapper(buffer: ByteBuffer) {
    val dCswTag: Int
    val bCswStatus: Int

    init {
        val csw = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        if (csw.getInt(0) != SIGNATURE) throw IOException("Invalid command status wrapper")
        dCswTag = csw.getInt(4)
        bCswStatus = csw.get(12).toInt() and 0xFF
    }

    companion object {
        const val SIZE = 13
        const val SIGNATURE = 0x53425355
        const val COMMAND_PASSED = 0
    }
}
