package com.bellaria.app.inspect

/**
 * Source of raw 512-byte sectors from somewhere a FAT16 volume lives, read by
 * the parser ([Fat16Volume]).
 */
interface SectorSource {
    /**
     * Fat16Volume.open rejects a sector 0 read shorter than 512 bytes.
     */
    fun readSectors(startSector: Long, sectorCount: Int): ByteArray

    companion object {
        const val SECTOR_SIZE = 512
    }
}
