/*
 * Serves sectors from an in-memory image by copying a byte range, shifted by a base sector, so the
 * image can be read like a device.
 */
package com.bellaria.app.inspect

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE

class ByteArraySectorSource(
    private val bytes: ByteArray,
    private val baseSector: Long = 0,
) : SectorSource {

    override fun readSectors(startSector: Long, sectorCount: Int): ByteArray {
        val startOffset = (baseSector + startSector) * SECTOR_SIZE
        val endOffset = startOffset + sectorCount.toLong() * SECTOR_SIZE
        // A range that starts before the image or ends past it throws IllegalArgumentException,
        // while a sectorCount of zero passes and returns an empty array.
        require(startOffset >= 0 && endOffset <= bytes.size) { "Read outside image bounds" }
        return bytes.copyOfRange(startOffset.toInt(), endOffset.toInt())
    }
}
