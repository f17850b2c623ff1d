/*
 * Reads capacity replies through a big-endian duplicate, so the caller's buffer keeps its order,
 * and flags transfers that need 16-byte commands.
 */
package com.bellaria.app.usb

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun parseReadCapacity16Response(buffer: ByteBuffer): ScsiReadCapacity16Response {
    val response = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
    return ScsiReadCapacity16Response(response.getLong(0), response.getInt(8))
}

internal fun requires16ByteCommand(blockOffset: Long, blockCount: Int): Boolean {
    require(blockOffset >= 0) { "block offset must not be negative" }
    require(blockCount > 0) { "block count must be positive" }
    // Example: offset 0xFFFFFFFF with count 1 gives false; count 2 passes 32 bits and gives true.
    return blockOffset + blockCount - 1 > 0xFFFFFFFFL
}
