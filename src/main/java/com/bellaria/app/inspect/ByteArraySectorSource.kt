package com.bellaria.app.inspect

class ByteArraySectorSource(
    private val bytes: ByteArray,
    private val baseSector: Long = 0,
) : SectorSource {

    override fun readSectors(startSector: Long, sectorCount: Int): ByteArray {
        // Long arithmetic keeps offsets exact up to the bounds check. With base 1, sector 2 starts
        // at byte 1536.
        val startOffset = (baseSector + startSector) * 512L
        val endOffset = startOffset + sectorCount * 512L
        require(startOffset >= 0 && endOffset <= bytes.size) { "Read outside image bounds" }
        return bytes.copyOfRange(startOffset.toInt(), endOffset.toInt())
    }
}
