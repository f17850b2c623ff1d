package com.bellaria.app.installer

import com.bellaria.app.inspect.BlockDeviceSectorSource
import com.bellaria.app.inspect.DriveInspector
import com.bellaria.app.inspect.PartitionStyle
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import java.io.IOException

/**
 * Updates Ventoy on a drive that already has its layout: the boot code (sector 0 bytes 0..439),
 * the core image and the EFI partition. The partition table and the data partition stay as they
 * are. Every check runs before the first write.
 */
class VentoyUpdater(private val blockDevice: BlockDeviceDriver) {
    fun update(
        bootImg: ByteArray,
        coreImg: ByteArray,
        ventoyDiskImg: ByteArray,
        progress: (step: String, current: Long, total: Long) -> Unit,
    ): VentoyUpdateResult {
        requireSectorSize(blockDevice)
        val report = DriveInspector(blockDevice).inspect(ventoyDiskImg)
        val layout = report.ventoyLayout
        if (!report.ventoyDetected || layout == null) throw IOException("No Ventoy layout on this drive")
        if (bootImg.size < BOOT_CODE_BYTES) throw IOException("Invalid boot image")
        val coreStart = if (report.partitionStyle == PartitionStyle.GPT) {
            VentoyInstaller.GPT_CORE_START
        } else {
            VentoyInstaller.MBR_CORE_START
        }
        val firstPartition = minOf(layout.dataStartSector ?: layout.efiStartSector, layout.efiStartSector)
        requireFits("Core image", coreImg.size, firstPartition - coreStart)
        requireFits("Ventoy disk image", ventoyDiskImg.size, layout.efiSectorCount)

        val sector0 = BlockDeviceSectorSource(blockDevice).readSectors(0, 1)
        bootImg.copyInto(sector0, 0, 0, BOOT_CODE_BYTES)
        blockDevice.writeStage("MBR", listOf(Region(0, sector0)), progress)
        blockDevice.writeStage("CORE", listOf(Region(coreStart, coreImg)), progress)
        blockDevice.writeStage("VENTOY", listOf(Region(layout.efiStartSector, ventoyDiskImg)), progress)
        return VentoyUpdateResult(previousVersion = report.ventoyVersion, newVersion = report.bundledVersion)
    }

    private companion object {
        /** Boot code in sector 0; the disk signature and partition table from 440 on stay. */
        const val BOOT_CODE_BYTES = 440
    }
}
