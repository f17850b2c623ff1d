package com.bellaria.app.installer

import com.bellaria.app.inspect.DriveInspector.Companion.DATA_GPT_NAME
import com.bellaria.app.inspect.DriveInspector.Companion.EFI_NAME
import com.bellaria.app.inspect.DriveInspector.Companion.PARTTYPE_EFI
import com.bellaria.app.inspect.DriveInspector.Companion.PARTTYPE_GPT_PROTECTIVE
import com.bellaria.app.inspect.DriveInspector.Companion.PARTTYPE_NTFS_EXFAT
import com.bellaria.app.inspect.DriveInspector.Companion.PART_TABLE_OFFSET
import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

/**
 * Writes a fresh Ventoy layout: boot code and partition table (MBR or GPT), the core image in
 * the gap before sector 2048, an exFAT data partition from sector 2048 and the 65536-sector EFI
 * partition right after it, filled from the bundled disk image. Every check runs before the first
 * write.
 */
class VentoyInstaller(private val blockDevice: BlockDeviceDriver) {
    fun install(
        bootImg: ByteArray,
        coreImg: ByteArray,
        ventoyDiskImg: ByteArray,
        useGpt: Boolean,
        reserveSectors: Long,
        progress: (step: String, current: Long, total: Long) -> Unit,
    ) {
        requireSectorSize(blockDevice)
        val total = blockDevice.blocks
        if (!useGpt && total > MBR_MAX_SECTORS) throw IOException("Drive too large for MBR; use GPT")
        val maxReserve = maxReserveSectors(total, useGpt)
        if (maxReserve < 0) throw IOException("Drive too small for the Ventoy layout")
        if (reserveSectors < 0 || reserveSectors > maxReserve) {
            throw IOException("Reserved space leaves no room (at most $maxReserve sectors)")
        }
        if (bootImg.size !in PART_TABLE_OFFSET..SECTOR_SIZE) throw IOException("Invalid boot image")
        val coreStart = if (useGpt) GPT_CORE_START else MBR_CORE_START
        requireFits("Core image", coreImg.size, DATA_START_SECTOR - coreStart)
        requireFits("Ventoy disk image", ventoyDiskImg.size, EFI_SECTORS)

        val end = total - (if (useGpt) GPT_TAIL_SECTORS else 0) - reserveSectors
        val efiStart = (end - EFI_SECTORS) and 7L.inv()
        val dataSectors = efiStart - DATA_START_SECTOR
        val sector0 = bootImg.copyOf(SECTOR_SIZE).also { it.fill(0, PART_TABLE_OFFSET, SECTOR_SIZE) }
        sector0[510] = 0x55; sector0[511] = 0xAA.toByte()
        val table = if (useGpt) {
            mbrEntry(sector0, 0, 0, PARTTYPE_GPT_PROTECTIVE, 1, minOf(total - 1, MBR_MAX_SECTORS))
            gptRegions(sector0, total, efiStart, dataSectors)
        } else {
            mbrEntry(sector0, 0, 0x80, PARTTYPE_NTFS_EXFAT, DATA_START_SECTOR, dataSectors)
            mbrEntry(sector0, 1, 0, PARTTYPE_EFI, efiStart, EFI_SECTORS)
            listOf(Region(0, sector0))
        }
        blockDevice.writeStage("MBR", table, progress)
        blockDevice.writeStage("CORE", listOf(Region(coreStart, coreImg)), progress)
        blockDevice.writeStage("PARTITION_1", exFatRegions(DATA_START_SECTOR, dataSectors, DATA_GPT_NAME), progress)
        blockDevice.writeStage("VENTOY", listOf(Region(efiStart, ventoyDiskImg)), progress)
    }

    private fun mbrEntry(sector0: ByteArray, index: Int, status: Int, type: Int, start: Long, count: Long) {
        val e = ByteBuffer.wrap(sector0, PART_TABLE_OFFSET + index * 16, 16).order(ByteOrder.LITTLE_ENDIAN)
        // LBA-only CHS filler (head 254, sector 63, cylinder 1023) at both ends.
        e.put(status.toByte()).put(CHS_FILLER).put(type.toByte()).put(CHS_FILLER)
        e.putInt(start.toInt()).putInt(count.toInt())
    }

    /** Protective MBR, primary header and entries at LBA 1..33, backup entries and header in the last 33 sectors. */
    private fun gptRegions(sector0: ByteArray, total: Long, efiStart: Long, dataSectors: Long): List<Region> {
        val entries = ByteArray(GPT_ENTRIES * GPT_ENTRY_SIZE)
        gptEntry(entries, 0, DATA_TYPE_GUID, DATA_START_SECTOR, dataSectors, DATA_GPT_NAME)
        gptEntry(entries, 1, EFI_TYPE_GUID, efiStart, EFI_SECTORS, EFI_NAME)
        val entriesCrc = crc32(entries, entries.size)
        val diskGuid = randomGuid()
        val backupEntriesLba = total - GPT_TAIL_SECTORS
        val primary = gptHeader(1, total - 1, 2, total, diskGuid, entriesCrc)
        val backup = gptHeader(total - 1, 1, backupEntriesLba, total, diskGuid, entriesCrc)
        return listOf(Region(0, sector0 + primary + entries), Region(backupEntriesLba, entries + backup))
    }

    private fun gptHeader(myLba: Long, altLba: Long, entriesLba: Long, total: Long, guid: ByteArray, entriesCrc: Int): ByteArray {
        val h = ByteArray(SECTOR_SIZE)
        ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("EFI PART".toByteArray(Charsets.US_ASCII)).putInt(0x00010000).putInt(GPT_HEADER_SIZE)
            putLong(24, myLba).putLong(32, altLba).putLong(40, GPT_CORE_START).putLong(48, total - GPT_CORE_START)
            position(56); put(guid)
            putLong(72, entriesLba).putInt(80, GPT_ENTRIES).putInt(84, GPT_ENTRY_SIZE).putInt(88, entriesCrc)
            putInt(16, crc32(h, GPT_HEADER_SIZE))
        }
        return h
    }

    private fun gptEntry(entries: ByteArray, index: Int, type: String, first: Long, count: Long, name: String) {
        val e = ByteBuffer.wrap(entries, index * GPT_ENTRY_SIZE, GPT_ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        e.put(guidBytes(type)).put(randomGuid()).putLong(first).putLong(first + count - 1).putLong(0)
        e.put(name.toByteArray(Charsets.UTF_16LE))
    }

    companion object {
        /** Sector where the data partition starts; the core image must end before it. */
        const val DATA_START_SECTOR = 2048L

        /** Size of the EFI partition (VTOYEFI), 32 MiB. */
        const val EFI_SECTORS = 65536L

        /** Smallest data partition the installer makes: 8 MiB, room for a small exFAT volume. */
        const val MIN_DATA_SECTORS = 16384L

        /** Largest sector number and count MBR's 32-bit fields hold. */
        const val MBR_MAX_SECTORS = 0xFFFFFFFFL

        /** The core image starts right after the MBR, or after the primary GPT (LBA 34). */
        const val MBR_CORE_START = 1L
        const val GPT_CORE_START = 34L

        /** Backup GPT: 32 sectors of entries and the backup header at the drive's end. */
        const val GPT_TAIL_SECTORS = 33L

        private const val GPT_ENTRIES = 128
        private const val GPT_ENTRY_SIZE = 128
        private const val GPT_HEADER_SIZE = 92
        private const val DATA_TYPE_GUID = "EBD0A0A2-B9E5-4433-87C0-68B6B72699C7"
        private const val EFI_TYPE_GUID = "C12A7328-F81F-11D2-BA4B-00A0C93EC93B"
        private val CHS_FILLER = byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0xFF.toByte())

        /** The most sectors that may be reserved at the end of a drive of totalSectors; negative when even none fit. */
        fun maxReserveSectors(totalSectors: Long, useGpt: Boolean): Long {
            if (!useGpt && totalSectors > MBR_MAX_SECTORS) return -1
            val end = totalSectors - if (useGpt) GPT_TAIL_SECTORS else 0
            // DATA_START_SECTOR + MIN_DATA_SECTORS is a multiple of 8, so aligning the EFI start
            // down to 8 sectors never takes the data partition below the minimum.
            return end - EFI_SECTORS - DATA_START_SECTOR - MIN_DATA_SECTORS
        }

        private fun crc32(bytes: ByteArray, length: Int): Int =
            CRC32().apply { update(bytes, 0, length) }.value.toInt()

        /** A GUID's on-disk bytes: the first three groups little-endian, the rest as written. */
        private fun guidBytes(guid: String): ByteArray {
            val hex = guid.replace("-", "")
            val b = ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            for ((from, to) in listOf(0 to 3, 4 to 5, 6 to 7)) b.reverse(from, to + 1)
            return b
        }

        private fun randomGuid() = guidBytes(UUID.randomUUID().toString())
    }
}

private const val CHUNK_BYTES = 1 shl 20

/** [data] written from [sector], followed by zeros up to [length] bytes, rounded up to whole sectors. */
internal class Region(val sector: Long, val data: ByteArray, length: Long = data.size.toLong()) {
    val length = (maxOf(length, data.size.toLong()) + SECTOR_SIZE - 1) / SECTOR_SIZE * SECTOR_SIZE
}

@Throws(IOException::class)
internal fun requireSectorSize(device: BlockDeviceDriver) {
    if (device.blockSize != SECTOR_SIZE) throw IOException("Unsupported block size ${device.blockSize}")
}

@Throws(IOException::class)
internal fun requireFits(what: String, bytes: Int, sectors: Long) {
    if (bytes > sectors * SECTOR_SIZE) throw IOException("$what does not fit in $sectors sectors")
}

/** Writes the regions in chunks of up to 1 MiB, reporting progress(step, doneBytes, totalBytes) from 0 to total. */
internal fun BlockDeviceDriver.writeStage(
    step: String,
    regions: List<Region>,
    progress: (step: String, current: Long, total: Long) -> Unit,
) {
    val total = regions.sumOf { it.length }
    var done = 0L
    progress(step, 0, total)
    for (region in regions) {
        var offset = 0L
        while (offset < region.length) {
            val n = minOf(CHUNK_BYTES.toLong(), region.length - offset).toInt()
            val chunk = ByteArray(n)
            if (offset < region.data.size) {
                region.data.copyInto(chunk, 0, offset.toInt(), minOf(region.data.size.toLong(), offset + n).toInt())
            }
            write(region.sector + offset / SECTOR_SIZE, ByteBuffer.wrap(chunk))
            offset += n
            done += n
            progress(step, done, total)
        }
    }
}
