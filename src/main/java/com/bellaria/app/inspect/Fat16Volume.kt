package com.bellaria.app.inspect

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Read-only FAT16 parser over a [SectorSource]. Volumes whose data-region cluster
 * count is outside the FAT16 range (4085 until 65525) are rejected.
 *
 * Deliberately does *only* two things:
 *  1. Scans a directory's entries by 8.3 name.
 *  2. Reads a file's cluster chain back into bytes, given the 8.3 path.
 *
 * Long-name (VFAT) entries are skipped; lookups match the raw 8.3 short name only.
 */
class Fat16Volume private constructor(
    private val source: SectorSource,
    private val sectorsPerCluster: Int,
    private val fatStartSector: Long,
    private val fatSizeSectors: Int,
    private val rootDirStartSector: Long,
    private val rootDirSectors: Int,
    private val dataStartSector: Long,
    val volumeLabel: String,
) {
    /**
     * Loaded only on the first cluster-chain walk; root-directory lookups never read it. The
     * unsynchronized lazy means concurrent first use can load it more than once.
     */
    private val fat: ByteArray by lazy(LazyThreadSafetyMode.NONE) {
        source.readSectors(fatStartSector, fatSizeSectors)
    }

    /**
     * Returns null if any segment is missing, if an intermediate segment is not a directory, or if
     * the final entry is a directory.
     */
    fun readFile(path: List<String>): ByteArray? {
        require(path.isNotEmpty()) { "path must not be empty" }
        val rootEntries = readRootDirectory()
        var entry = findInDirectory(rootEntries, path.first().toShortName()) ?: return null
        for (segment in path.drop(1)) {
            if (!entry.isDirectory) return null
            val subEntries = readDirectory(entry.firstCluster)
            entry = findInDirectory(subEntries, segment.toShortName()) ?: return null
        }
        if (entry.isDirectory) return null
        return readChain(entry.firstCluster, entry.fileSize)
    }

    fun readTextFile(path: List<String>): String? = readFile(path)?.decodeToString()

    private fun readRootDirectory(): List<DirEntry> =
        parseEntries(source.readSectors(rootDirStartSector, rootDirSectors))

    private fun readDirectory(firstCluster: Int): List<DirEntry> {
        val result = mutableListOf<DirEntry>()
        var cluster = firstCluster
        var guard = fat.size / 2 + 2  // total-count bound: can't loop forever on a corrupt chain
        // Cluster numbers 0 and 1 are not data clusters, and 0xFFF8 and above mark end of chain,
        // so both end the walk.
        while (cluster >= 2 && cluster < FAT16_EOC && guard-- > 0) {
            val sectors = source.readSectors(
                dataStartSector + (cluster - 2L) * sectorsPerCluster, sectorsPerCluster
            )
            result += parseEntries(sectors)
            if ((sectors.indices step ENTRY_SIZE).any { sectors[it].toInt() == 0 }) break  // end-of-directory marker in this cluster: stop
            cluster = fatEntry(cluster)
        }
        return result
    }

    private fun findInDirectory(entries: List<DirEntry>, shortName: String): DirEntry? =
        entries.firstOrNull { it.rawName == shortName && !it.isVolumeLabel }

    private fun readChain(firstCluster: Int, fileSize: Long): ByteArray {
        // A size outside 0..32 MiB throws instead of returning null, and that bound makes the
        // toInt below exact.
        require(fileSize in 0..MAX_FILE_BYTES) { "Unexpected file size: $fileSize" }
        val out = ByteArray(fileSize.toInt())
        var written = 0
        var cluster = firstCluster
        // Example: a 256-sector FAT is 131072 bytes, or 65536 entries, so the loop runs at most
        // 65538 times.
        var guard = fat.size / 2 + 2
        // If the chain ends early, the array keeps its full fileSize length and the unread tail
        // stays zero.
        while (written < fileSize && cluster >= 2 && cluster < FAT16_EOC && guard-- > 0) {
            val sectors = source.readSectors(
                dataStartSector + (cluster - 2L) * sectorsPerCluster, sectorsPerCluster
            )
            // Only the last cluster is partial. Example: with 2048-byte clusters and fileSize
            // 5000, the copies are 2048, 2048 and 904.
            val toCopy = minOf(sectors.size, (fileSize - written).toInt())
            sectors.copyInto(out, destinationOffset = written, endIndex = toCopy)
            written += toCopy
            cluster = fatEntry(cluster)
        }
        return out
    }

    private fun fatEntry(cluster: Int): Int {
        // Each FAT16 entry is two little-endian bytes. A negative i from overflow also falls back
        // to end-of-chain.
        val i = cluster * 2
        return if (i < 0 || i + 1 >= fat.size) {
            // Out-of-range lookup — treat as end-of-chain instead of crashing on a corrupt FAT.
            FAT16_EOC
        } else {
            ((fat[i].toInt() and 0xFF) or ((fat[i + 1].toInt() and 0xFF) shl 8))
        }
    }

    data class DirEntry(
        val rawName: String,  // raw 11-byte 8.3 field including padding
        val isDirectory: Boolean,
        val isVolumeLabel: Boolean,
        val firstCluster: Int,
        val fileSize: Long,
    )

    companion object {
        private const val ENTRY_SIZE = 32
        private const val FAT16_EOC = 0xFFF8
        private const val ATTR_LONG_NAME = 0x0F
        private const val ATTR_VOLUME_ID = 0x08
        private const val ATTR_DIRECTORY = 0x10
        private const val MAX_FAT_SECTORS = 8192         // sanity bound for a bogus BPB
        private const val MAX_FILE_BYTES = 32L * 1024 * 1024 // safety ceiling for a single file read

        /**
         * Returns null unless sector 0 describes a 512-byte-sector volume with a FAT16 cluster
         * count.
         */
        fun open(source: SectorSource): Fat16Volume? {
            val bpb = source.readSectors(0, 1)
            if (bpb.size < SECTOR_SIZE) return null
            val buf = ByteBuffer.wrap(bpb).order(ByteOrder.LITTLE_ENDIAN)

            val bytesPerSector = buf.getShort(11).toInt().and(0xFFFF)
            if (bytesPerSector != SECTOR_SIZE) return null
            val sectorsPerCluster = bpb[13].toInt().and(0xFF)
            val reservedSectors = buf.getShort(14).toInt().and(0xFFFF)
            val numFats = bpb[16].toInt().and(0xFF)
            val rootEntryCount = buf.getShort(17).toInt().and(0xFFFF)
            val fatSize16 = buf.getShort(22).toInt().and(0xFFFF)

            // A disk with a different BPB layout fails here rather than being mis-read.
            if (sectorsPerCluster == 0 || reservedSectors == 0 || numFats == 0
                || rootEntryCount == 0 || fatSize16 == 0 || fatSize16 > MAX_FAT_SECTORS
            ) return null

            // A zero 16-bit total means the count is in the 32-bit field at offset 32.
            val totalSectors16 = buf.getShort(19).toInt().and(0xFFFF)
            val totalSectors = if (totalSectors16 != 0) totalSectors16.toLong()
            else buf.getInt(32).toLong().and(0xFFFFFFFFL)

            // Rounds up to whole sectors. Example: 512 entries × 32 = 16384 bytes = 32 sectors.
            val rootDirSectors = (rootEntryCount * ENTRY_SIZE + bytesPerSector - 1) / bytesPerSector
            val fatStart = reservedSectors.toLong()
            // Layout is reserved | FAT copies | root directory | data. Example: 4 reserved and 2
            // FATs of 256 sectors put the root at 516 and data at 548.
            val rootDirStart = fatStart + numFats.toLong() * fatSize16
            val dataStart = rootDirStart + rootDirSectors
            if (totalSectors <= dataStart) return null
            val dataClusters = (totalSectors - dataStart) / sectorsPerCluster
            // Only the FAT16 cluster-count range is accepted.
            if (dataClusters < 4085L || dataClusters >= 65525L) return null

            // Volume label: root-directory entry with the Volume ID attribute if present,
            // otherwise the BPB's built-in 11-byte label field.
            val rootEntries = parseEntries(source.readSectors(rootDirStart, rootDirSectors))
            // The root-entry label wins over the BPB field, and both are trimmed of padding.
            val label = rootEntries.firstOrNull { it.isVolumeLabel }?.rawName?.trim()
                ?: String(bpb, 43, 11, Charsets.US_ASCII).trim()

            return Fat16Volume(
                source, sectorsPerCluster, fatStart, fatSizeSectors = fatSize16,
                rootDirStartSector = rootDirStart, rootDirSectors = rootDirSectors,
                dataStartSector = dataStart, volumeLabel = label,
            )
        }

        internal fun parseEntries(bytes: ByteArray): List<DirEntry> {
            val entries = mutableListOf<DirEntry>()
            var offset = 0
            while (offset + ENTRY_SIZE <= bytes.size) {
                val firstByte = bytes[offset].toInt() and 0xFF
                if (firstByte == 0x00) break                // no more entries in this directory
                if (firstByte == 0xE5) { offset += ENTRY_SIZE; continue } // deleted entry
                val attributes = bytes[offset + 11].toInt() and 0xFF
                if ((attributes and ATTR_LONG_NAME) == ATTR_LONG_NAME) { offset += ENTRY_SIZE; continue } // VFAT long-name piece
                // The start cluster is bytes 26–27 and the size bytes 28–31, both little-endian.
                entries += DirEntry(
                    rawName = String(bytes, offset, 11, Charsets.US_ASCII),
                    isDirectory = attributes and ATTR_DIRECTORY != 0,
                    isVolumeLabel = attributes and ATTR_VOLUME_ID != 0,
                    firstCluster = (bytes[offset + 26].toInt() and 0xFF) or
                        ((bytes[offset + 27].toInt() and 0xFF) shl 8),
                    fileSize = bytes.leUint(offset + 28),
                )
                offset += ENTRY_SIZE
            }
            return entries
        }
    }
}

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
