/*
 * Reads whole sectors through a libaums block device driver, adding a fixed base sector to every
 * request so callers can address sectors relative to that offset.
 */
package com.bellaria.app.inspect

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import java.nio.ByteBuffer
import me.jahnen.libaums.core.driver.BlockDeviceDriver

class BlockDeviceSectorSource(
    private val blockDevice: BlockDeviceDriver,
    private val baseSector: Long = 0,
) : SectorSource {

    override fun readSectors(startSector: Long, sectorCount: Int): ByteArray {
        require(sectorCount > 0) { "sectorCount must be positive" }
        // The buffer holds exactly sectorCount sectors, and its whole backing array is returned
        // after the driver reads into it.
        val buffer = ByteBuffer.allocate(sectorCount * SECTOR_SIZE)
        blockDevice.read(baseSector + startSector, buffer)
        return buffer.array()
    }
}
