@file:JvmName("Fat16VolumeKt")

package com.bellaria.app.inspect

import java.util.Locale

/**
 * Convert "ubuntu.sha256" → "UBUNTU  SHA" (8-char padded base + 3-char padded
 * extension), matching how FAT stores 8.3 short names internally. No validation
 * here beyond uppercasing and truncating.
 */
internal fun String.toShortName(): String {
    val upper = uppercase(Locale.US)
    // The last dot splits the name, so "a.b.iso" becomes "A.B     ISO".
    val dot = upper.lastIndexOf('.')
    val base = if (dot >= 0) upper.substring(0, dot) else upper
    val ext = if (dot >= 0) upper.substring(dot + 1) else ""
    return base.take(8).padEnd(8, ' ') + ext.take(3).padEnd(3, ' ')
}

/**
 * Returns the unsigned 32-bit value in a Long, so a high bit never becomes a sign.
 */
internal fun ByteArray.leUint(offset: Int): Long =
    (this[offset].toLong() and 0xFF) or
        ((this[offset + 1].toLong() and 0xFF) shl 8) or
        ((this[offset + 2].toLong() and 0xFF) shl 16) or
        ((this[offset + 3].toLong() and 0xFF) shl 24)

/**
 * Unlike leUint, a set top bit makes the result negative.
 */
internal fun ByteArray.leLong(offset: Int): Long {
    var v = 0L
    for (i in 0 until 8) v = v or ((this[offset + i].toLong() and 0xFF) shl (8 * i))
    return v
}
