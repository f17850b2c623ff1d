/*
 * Holds the last block address and block length from a capacity reply.
 */
package com.bellaria.app.usb

internal data class ScsiReadCapacity16Response(
    val lastBlockAddress: Long,
    val blockLength: Int,
)
