package com.bellaria.app.inspect

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import com.bellaria.app.installer.VentoyInstaller
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedHashSet

/**
 * Read-only Ventoy-installation detector. Reads the MBR/GPT partition
 * table through [BlockDeviceDriver] and the Ventoy version from the on-disk
 * `GRUB/GRUB.CFG` on the EFI partition; never writes to the device.
 */
class DriveInspector(private val blockDevice: BlockDeviceDriver) {

    @Throws(IOException::class)
    fun inspect(bundledVentoyImage: ByteArray): DriveReport {
        val blockSize = blockDevice.blockSize
        // Widen the block size to Long before multiplying, because block count times block size
        // overflows Int on large drives.
        val totalBytes = blockSize.toLong() * blockDevice.blocks
        val gptRecommended = isGptRecommended(totalBytes)
        val notes = LinkedHashSet<DriveNote>()
        // LinkedHashSet keeps notes in insertion order and drops repeats.
        if (gptRecommended) notes += DriveNote.GPT_RECOMMENDED_OVER_2TB
        // Read the bundled version up front: every report carries it and the
        // update comparison needs it.
        val bundled = readBundledVentoyVersion(bundledVentoyImage)

        val source = BlockDeviceSectorSource(blockDevice)
        val sector0 = source.readSectors(0, 1)

        // Without 0x55AA at bytes 510–511 there is no partition table to parse, so the device is
        // reported as empty.
        if (!hasMbrSignature(sector0)) {
            notes += DriveNote.DISK_EMPTY
            return DriveReport(
                capacityBytes = totalBytes,
                blockSize = blockSize,
                partitionStyle = PartitionStyle.NONE,
                ventoyDetected = false,
                ventoyLayout = null,
                ventoyVersion = null,
                bundledVersion = bundled,
                updateAvailable = false,
                gptRecommended = gptRecommended,
                notes = notes.toList(),
            )
        }

        // A 0xEE entry in any of the four slots marks a GPT disk, so the table is read from the
        // GPT header instead of the MBR slots.
        val protective = isProtectiveMbr(sector0)
        val style = if (protective) PartitionStyle.GPT else PartitionStyle.MBR
        val layout = if (protective) readGptVentoyLayout(source) else readMbrVentoyLayout(sector0)

        if (layout == null) {
            notes += DriveNote.NOT_VENTOY
            return DriveReport(
                capacityBytes = totalBytes,
                blockSize = blockSize,
                partitionStyle = style,
                ventoyDetected = false,
                ventoyLayout = null,
                ventoyVersion = null,
                bundledVersion = bundled,
                updateAvailable = false,
                gptRecommended = gptRecommended,
                notes = notes.toList(),
            )
        }

        // A missing volume, a label other than VTOYEFI, a missing file or any read error all end
        // as null, which becomes VERSION_UNREADABLE.
        val efiText = runCatching {
            Fat16Volume.open(BlockDeviceSectorSource(blockDevice, layout.efiStartSector))
                ?.takeIf { it.volumeLabel.equals(EFI_NAME, ignoreCase = true) }
                ?.readTextFile(GRUB_CFG_PATH)
        }.getOrNull()
        val version = efiText?.let { extractVentoyVersion(it) }
        if (version == null) notes += DriveNote.VERSION_UNREADABLE

        // Update-available compares the stick's version to the bundled Ventoy.
        val comparison = if (version != null && bundled != null) {
            compareVersions(version, bundled)
        } else null
        // Negative means the stick is older, e.g. "1.0.99" against bundled "1.1.0".
        val updateAvailable = comparison != null && comparison < 0
        if (comparison != null) {
            notes += when {
                comparison < 0 -> DriveNote.UPDATE_AVAILABLE
                comparison > 0 -> DriveNote.NEWER_THAN_BUNDLED
                else -> DriveNote.UP_TO_DATE
            }
        }

        val dataPartitionInfo = readDataPartitionInfo(layout)
        return DriveReport(
            capacityBytes = totalBytes,
            blockSize = blockSize,
            partitionStyle = style,
            ventoyDetected = true,
            ventoyLayout = layout,
            ventoyVersion = version,
            bundledVersion = bundled,
            updateAvailable = updateAvailable,
            gptRecommended = gptRecommended,
            notes = notes.toList(),
            dataPartition = dataPartitionInfo,
        )
    }

    /**
     * Reads the Ventoy data partition (exFAT) and produces a [DataPartitionInfo]
     * describing total bytes, free bytes, the file count, the bootable-image count,
     * up to [MAX_LIST_NAMES] bootable filenames, whether the root listing reached
     * [MAX_SCAN_ENTRIES], and the zero-byte bootable images (count plus up to
     * [MAX_REPORT_NAMES] names).
     *
     * All reads are best-effort: any exception collapses to null.
     */
    private fun readDataPartitionInfo(layout: VentoyLayoutInfo): DataPartitionInfo? {
        val dataStart = layout.dataStartSector ?: return null
        return runCatching {
            val volume = ExFatVolume.open(BlockDeviceSectorSource(blockDevice, dataStart))
                ?: return@runCatching null
            // A root listing that reaches MAX_SCAN_ENTRIES is taken as truncated.
            val entries = volume.listEntries()
            // The count alone decides truncation, so a root with exactly MAX_SCAN_ENTRIES entries
            // is also flagged.
            val truncated = entries.size >= MAX_SCAN_ENTRIES
            val files = entries.filter { !it.isDirectory }
            val bootable = files.filter { isBootableImageName(it.name) }
            val emptyImages = bootable.filter { it.sizeBytes == 0L }
            // Sector count times 512, e.g. 1,000,000 sectors give 512,000,000 bytes; an unknown
            // count gives 0.
            val totalBytes = (layout.dataSectorCount ?: 0L) * SECTOR_SIZE
            // -1 marks free space as unknown without discarding the rest of the info.
            val freeSpaceBytes = runCatching { volume.freeSpaceBytes() }.getOrNull() ?: -1L
            DataPartitionInfo(
                totalBytes,
                freeSpaceBytes,
                files.size,
                bootable.size,
                bootable.take(MAX_LIST_NAMES).map { it.name },
                truncated,
                emptyImages.size,
                emptyImages.take(MAX_REPORT_NAMES).map { it.name },
            )
        }.getOrNull()
    }

    /**
     * The size check comes first so a short read never indexes past the array.
     */
    private fun hasMbrSignature(sector0: ByteArray): Boolean =
        sector0.size >= SECTOR_SIZE && sector0[510] == 0x55.toByte() && sector0[511] == 0xAA.toByte()

    private fun isProtectiveMbr(sector0: ByteArray): Boolean {
        for (i in 0 until 4) {
            // Each 16-byte partition entry holds its type byte at offset 4.
            if ((sector0[PART_TABLE_OFFSET + i * 16 + 4].toInt() and 0xFF) == PARTTYPE_GPT_PROTECTIVE) {
                return true
            }
        }
        return false
    }

    /**
     * A Ventoy MBR disk has a 0xEF EFI partition of exactly 65536 sectors; the first
     * 0x07/0x0B/0x0C partition, if any, is taken as the data partition.
     */
    private fun readMbrVentoyLayout(sector0: ByteArray): VentoyLayoutInfo? {
        var mainStart: Long? = null
        var mainSectors: Long? = null
        var efiStart = 0L
        var efiSectors = VentoyInstaller.EFI_SECTORS
        var foundMain = false
        var foundEfi = false
        for (i in 0 until 4) {
            val base = PART_TABLE_OFFSET + i * 16
            val type = sector0[base + 4].toInt() and 0xFF
            val start = sector0.leUint(base + 8)
            val count = sector0.leUint(base + 12)
            // A zero sector count marks an unused slot.
            if (count == 0L) continue
            when {
                // Only an EFI partition of exactly 65536 sectors counts, and a later match
                // overwrites an earlier one.
                type == PARTTYPE_EFI && count == VentoyInstaller.EFI_SECTORS -> {
                    efiStart = start; efiSectors = count; foundEfi = true
                }
                (type == PARTTYPE_FAT32_CHS || type == PARTTYPE_FAT32_LBA || type == PARTTYPE_NTFS_EXFAT) && !foundMain -> {
                    mainStart = start; mainSectors = count; foundMain = true
                }
            }
        }
        // The EFI partition alone decides Ventoy, so mainStart may stay null.
        if (!foundEfi) return null
        return VentoyLayoutInfo(mainStart, mainSectors, efiStart, efiSectors)
    }

    /** A Ventoy GPT disk names its EFI partition "VTOYEFI" and its data partition "Ventoy". */
    private fun readGptVentoyLayout(source: SectorSource): VentoyLayoutInfo? {
        val header = source.readSectors(1, 1)
        // The GPT header sits in LBA 1 and starts with the 8-byte "EFI PART" signature.
        if (!header.copyOfRange(0, GPT_SIGNATURE.length).contentEquals(GPT_SIGNATURE.toByteArray(Charsets.US_ASCII))) {
            return null
        }
        val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // Header fields are the entry-array start LBA at 72, the entry count at 80 and the entry
        // size at 84.
        val entryLba = buf.getLong(72)
        val numEntries = buf.getInt(80)
        val entrySize = buf.getInt(84)
        // These checks run before any allocation, and the Long product avoids Int overflow while
        // capping the entry array at 16 MiB.
        if (entryLba < 2 || numEntries <= 0 || entrySize < 128 || numEntries.toLong() * entrySize > MAX_GPT_ENTRIES_BYTES) return null

        // Rounds up to whole 512-byte sectors, e.g. 128 entries of 128 bytes are 16384 bytes, or
        // 32 sectors. The Int product is safe after the cap above.
        val entries = source.readSectors(entryLba, ((numEntries * entrySize) + SECTOR_SIZE - 1) / SECTOR_SIZE)
        var mainStart: Long? = null; var mainSectors: Long? = null
        var efiStart: Long? = null; var efiSectors = VentoyInstaller.EFI_SECTORS
        for (i in 0 until numEntries) {
            val base = i * entrySize
            // Stops at any entry that would run past the bytes read.
            if (base + 128 > entries.size) break
            var allZero = true
            // An all-zero type GUID in the first 16 bytes marks an unused entry.
            for (j in 0 until 16) if (entries[base + j].toInt() != 0) { allZero = false; break }
            if (allZero) continue
            // First and last LBA are both inclusive, hence last - first + 1.
            val first = entries.leLong(base + 32)
            val last = entries.leLong(base + 40)
            // The 72-byte name field holds at most 36 UTF-16 units.
            val name = utf16Name(entries, base + 56, 72)
            when (name) {
                // Names match case-sensitively, and a later entry with the same name overwrites an
                // earlier one.
                EFI_NAME -> { efiStart = first; efiSectors = last - first + 1 }
                DATA_GPT_NAME -> { mainStart = first; mainSectors = last - first + 1 }
            }
        }
        if (efiStart == null) return null
        return VentoyLayoutInfo(mainStart, mainSectors, efiStart, efiSectors)
    }

    /** UTF-16LE name field: read 2-byte chars up to the first NUL. */
    private fun utf16Name(bytes: ByteArray, off: Int, maxBytes: Int): String {
        val sb = StringBuilder()
        var i = off
        // Stops after maxBytes or when a full 2-byte unit would run past the array.
        while (i + 1 <= off + maxBytes && i + 1 < bytes.size) {
            val c = (bytes[i].toInt() and 0xFF) or ((bytes[i + 1].toInt() and 0xFF) shl 8)
            if (c == 0) break
            sb.append(c.toChar())
            i += 2
        }
        return sb.toString()
    }

    companion object {
        internal const val PART_TABLE_OFFSET = 446
        internal const val PARTTYPE_GPT_PROTECTIVE = 0xEE
        private const val PARTTYPE_FAT32_CHS = 0x0B
        private const val PARTTYPE_FAT32_LBA = 0x0C
        internal const val PARTTYPE_NTFS_EXFAT = 0x07
        internal const val PARTTYPE_EFI = 0xEF
        private const val GPT_SIGNATURE = "EFI PART"
        internal const val EFI_NAME = "VTOYEFI"
        internal const val DATA_GPT_NAME = "Ventoy"
        private const val MAX_GPT_ENTRIES_BYTES = 16 * 1024 * 1024

        /** Filename extensions considered "bootable".
         *  Lowercase comparison; trailing dot-only or empty extensions do not match. */
        private val BOOTABLE_EXTENSIONS = setOf(
            "iso", "img", "vhd", "vhdx", "vdi", "wim", "efi",
        )

        /** Maximum number of bootable filenames listed in a [DataPartitionInfo]. */
        private const val MAX_LIST_NAMES = 100

        /** Maximum number of zero-byte bootable-image names listed in a [DataPartitionInfo]. */
        private const val MAX_REPORT_NAMES = 5

        /** Root-listing size at which [DataPartitionInfo] is flagged as truncated. */
        private const val MAX_SCAN_ENTRIES = 4096

        fun isBootableImageName(name: String): Boolean {
            val dot = name.lastIndexOf('.')
            // A name with no dot or a trailing dot is not bootable; "a.ISO" matches, and so does
            // ".iso".
            if (dot < 0 || dot == name.length - 1) return false
            return name.substring(dot + 1).lowercase() in BOOTABLE_EXTENSIONS
        }

        private val GRUB_CFG_PATH = listOf("GRUB", "GRUB.CFG")
        /**
         * Captures everything after the opening quote up to the next quote, and only the first
         * match is used.
         */
        private val versionPattern = Regex("""set\s+VENTOY_VERSION\s*=\s*"([^"]+)""")

        internal fun extractVentoyVersion(grubCfg: String): String? =
            versionPattern.find(grubCfg)?.groupValues?.get(1)

        /** Numeric, dot-segmented comparison ("1.1.12" vs "1.1.14"). Non-numeric segments count as 0. */
        fun compareVersions(first: String, second: String): Int {
            // Missing segments count as 0, so "1.2" equals "1.2.0"; segments compare as numbers,
            // so "1.2" is lower than "1.10".
            val a = first.split('.').map { it.toIntOrNull() ?: 0 }
            val b = second.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val av = a.getOrElse(i) { 0 }
                val bv = b.getOrElse(i) { 0 }
                if (av != bv) return av.compareTo(bv)
            }
            return 0
        }

        /** Ventoy version of the bundled disk image. */
        fun readBundledVentoyVersion(ventoyDiskImage: ByteArray): String? =
            runCatching {
                Fat16Volume.open(ByteArraySectorSource(ventoyDiskImage))?.readTextFile(GRUB_CFG_PATH)
            }.getOrNull()?.let { extractVentoyVersion(it) }

        /** MBR's 32-bit sector-count fields reach (2^32 - 1) 512-byte sectors; anything bigger wants GPT. */
        const val MBR_MAX_ADDRESSABLE_BYTES = VentoyInstaller.MBR_MAX_SECTORS * SECTOR_SIZE

        /**
         * The test is strictly greater, so 4294967295 × 512 = 2,199,023,255,040 bytes still counts
         * as MBR-addressable.
         */
        fun isGptRecommended(capacityBytes: Long): Boolean = capacityBytes > MBR_MAX_ADDRESSABLE_BYTES
    }
}
