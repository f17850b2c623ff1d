/*
 * Reads an exFAT volume through sector reads alone. `open` checks and parses the boot sector.
 * `listEntries` then walks the directory tree from the root cluster and, as a side effect, records
 * where the allocation bitmap lies. `freeSpaceBytes` relies on that recorded location, so it
 * returns null until a walk has met a 0x81 entry. Directory data is read either contiguously or by
 * following FAT entries, and FAT sectors are cached in `fatCache` across calls.
 */
package com.bellaria.app.inspect

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE

/**
 * 읽기 전용 exFAT 드라이버.
 *
 * 섹터 read 만으로 부트 섹터 → 할당 비트맵(여유 공간) + 디렉토리
 * 트리(파일 목록)를 읽는다. **쓰기/포맷 없음**.
 *
 * exFAT 예외: 클러스터 체인 대신 연속 할당을 쓸 수 있다 — 파일/디렉토리 엔트리의
 * "no FAT chain" 플래그가 켜져 있으면 (size 동안) 연속으로 읽고, 꺼져 있으면 FAT
 * 체인을 따른다.
 *
 * 범위: 루트 + 서브디렉토리 이름/폴더/크기 나열.
 */
class ExFatVolume private constructor(
    private val source: SectorSource,
    private val sectorsPerCluster: Int,
    private val fatStartSector: Long,          // partition-relative
    private val clusterHeapOffsetSectors: Long, // partition-relative, cluster 2 의 첫 섹터
    private val clusterCount: Long,
    private val rootDirCluster: Long,
) {
    /**
     * Bytes per cluster, used to round contiguous reads up and to turn free clusters into bytes;
     * for example, 8 sectors per cluster gives 8 × SECTOR_SIZE.
     */
    private val clusterSizeBytes = sectorsPerCluster.toLong() * SECTOR_SIZE
    /**
     * Keyed by partition-relative FAT sector number, so each FAT sector is read at most once for
     * the life of the instance; it is never cleared.
     */
    private val fatCache = HashMap<Long, ByteArray>()

    /** 할당 비트맵 위치 (디렉토리 walk 중 0x81 엔트리로 채움). */
    private var bitmapRef: BitmapRef? = null

    private class BitmapRef(val firstCluster: Long, val sizeBytes: Long)
    /**
     * Collects one file entry set: the 0x85 primary sets the secondary count, and each stream or
     * name entry counts it down until the entry can be emitted.
     */
    private class PendingFile(val isDirectory: Boolean, var remainingSecondaries: Int) {
        var noFatChain = false
        var firstCluster = 0L
        var sizeBytes = 0L
        var nameLength = 0
        var name = StringBuilder()
    }

    /** 디스크 루트부터 디렉토리 트리를 걸어 엔트리 목록 (자식은 들여쓰기 없이 평탄하게, 경로 X). */
    fun listEntries(maxEntries: Int = MAX_SCAN_ENTRIES, maxDepth: Int = MAX_SCAN_DEPTH): List<ExFatEntry> {
        val out = ArrayList<ExFatEntry>()
        // The root is walked with size 0 and FAT-chain mode, so its data is read by following the
        // chain until an end marker.
        walkDirectory(rootDirCluster, 0L, false, 0, out, maxEntries, maxDepth)
        return out
    }

    /** 비트맵 기반 여유 공간 (bytes). 비트맵이 없거나 크기가 범위 밖이면 null. */
    fun freeSpaceBytes(): Long? {
        val bm = bitmapRef ?: return null
        // A missing size, a zero or negative size, or one above 64 MiB yields null rather than a
        // huge read.
        if (bm.sizeBytes <= 0 || bm.sizeBytes > MAX_BITMAP_BYTES) return null
        val bitmap = readClusterBytes(bm.firstCluster, bm.sizeBytes, noFatChain = false)
        var free = 0L
        var cluster = 2L
        val end = clusterCount + 2
        while (cluster < end) {
            // Cluster 2 maps to bit 0; for example, cluster 13 is bitIndex 11, byte 1, bit 3 (LSB
            // first).
            val bitIndex = (cluster - 2).toInt()
            val byteIndex = bitIndex / 8
            // If the bitmap is shorter than the cluster count, the remaining clusters are not
            // counted as free.
            if (byteIndex >= bitmap.size) break
            val bit = (bitmap[byteIndex].toInt() shr (bitIndex % 8)) and 1
            if (bit == 0) free++
            cluster++
        }
        // For example, 1000 clear bits with 32768-byte clusters gives 32,768,000 bytes.
        return free * clusterSizeBytes
    }

    // ─── 내부: 디렉토리 walk + 비트맵 위치 수집 ──────────────────

    private fun walkDirectory(
        firstCluster: Long,
        sizeBytes: Long,
        noFatChain: Boolean,
        depth: Int,
        out: MutableList<ExFatEntry>,
        maxEntries: Int,
        maxDepth: Int,
    ) {
        // `out` is shared across recursion, so the entry cap applies to the whole tree, not to
        // each directory.
        if (depth > maxDepth || out.size >= maxEntries) return
        val data = readClusterBytes(firstCluster, sizeBytes, noFatChain)
        var pending: PendingFile? = null
        var offset = 0
        while (offset + ENTRY_SIZE <= data.size && out.size < maxEntries) {
            val entryType = data[offset].toInt() and 0xFF
            if (entryType == 0x00) break // end-of-directory
            // Entries without the in-use bit are skipped without resetting `pending`, so a partly
            // read set survives them.
            if (entryType and 0x80 != 0) {
                // in-use entry
                when (entryType) {
                    ENTRY_FILE -> {
                        // 0x85 primary: secondary count @+1, attrs @+4
                        val attrs = data[offset + 4].toInt() and 0xFF
                        // A new primary discards any set that had not received all its
                        // secondaries.
                        pending = PendingFile(
                            isDirectory = attrs and 0x10 != 0,
                            remainingSecondaries = data[offset + 1].toInt() and 0xFF,
                        )
                    }
                    ENTRY_STREAM -> if (pending != null) {
                        // 0xC0: flags @+1, name length @+3, size @+8(uint64), first cluster @+20
                        pending.nameLength = data[offset + 3].toInt() and 0xFF
                        pending.sizeBytes = data.leLong(offset + 8)
                        pending.firstCluster = data.leUint(offset + 20)
                        // Bit 0x02 of the stream flags selects contiguous reading for this file or
                        // directory.
                        pending.noFatChain = data[offset + 1].toInt() and 0x02 != 0
                        pending.remainingSecondaries--
                    }
                    ENTRY_NAME -> if (pending != null) {
                        // 0xC1: up to 15 UTF-16LE chars @+2
                        for (i in 0 until 15) {
                            // Characters beyond the declared name length are dropped, so a final
                            // name entry with padding adds only what is needed.
                            if (pending.name.length >= pending.nameLength) break
                            val unit = (data[offset + 2 + i * 2].toInt() and 0xFF) or
                                ((data[offset + 3 + i * 2].toInt() and 0xFF) shl 8)
                            // Each UTF-16 code unit is appended as is, so a surrogate pair stays
                            // as two chars.
                            pending.name.append(unit.toChar())
                        }
                        pending.remainingSecondaries--
                    }
                    ENTRY_BITMAP -> {
                        // 할당 비트맵 엔트리 (0x81): first cluster @+20, size @+24
                        bitmapRef = BitmapRef(
                            firstCluster = data.leUint(offset + 20),
                            sizeBytes = data.leLong(offset + 24),
                        )
                        pending = null
                    }
                    else -> pending = null
                }
                // A primary whose secondary count is 0 is emitted right away, with an empty name
                // and size 0.
                if (pending != null && pending.remainingSecondaries <= 0) {
                    val entry = ExFatEntry(pending.name.toString(), pending.isDirectory, pending.sizeBytes)
                    out.add(entry)
                    // Children are appended right after their directory (pre-order). The
                    // `firstCluster >= 2` check skips directories with no valid data cluster.
                    if (entry.isDirectory && pending.firstCluster >= 2) {
                        walkDirectory(
                            pending.firstCluster, pending.sizeBytes, pending.noFatChain,
                            depth + 1, out, maxEntries, maxDepth,
                        )
                    }
                    pending = null
                }
            }
            offset += ENTRY_SIZE
        }
    }

    // ─── 내부: cluster 체인/연속 읽기 + FAT ──────────────────────

    private fun readClusterBytes(firstCluster: Long, sizeBytes: Long, noFatChain: Boolean): ByteArray {
        // Contiguous mode needs a known size; a size of 0 falls through to chain following.
        if (noFatChain && sizeBytes > 0) {
            require(sizeBytes <= MAX_DIRECTORY_BYTES) { "directory too large" }
            // Rounds up; for example, 70000 bytes with 32768-byte clusters gives 3 clusters.
            val clusters = (sizeBytes + clusterSizeBytes - 1) / clusterSizeBytes
            require(firstCluster >= 2 && firstCluster - 2 + clusters <= clusterCount) { "cluster range out of volume" }
            return readContiguous(firstCluster, clusters)
        }
        val parts = ArrayList<ByteArray>()
        var total = 0
        var cluster = firstCluster
        // Limits iterations to the number of clusters plus 2, so a looping FAT chain cannot spin
        // forever.
        var guard = clusterCount + 2
        // FAT values 0, 1, or at least EXFAT_EOC end the chain.
        while (cluster in 2..(EXFAT_EOC - 1) && guard-- > 0) {
            // With a known size, reading stops once enough whole clusters are read; the result may
            // be longer than sizeBytes.
            if (sizeBytes > 0 && total >= sizeBytes) break
            if (total >= MAX_DIRECTORY_BYTES) break
            val part = source.readSectors(clusterToSector(cluster), sectorsPerCluster)
            parts.add(part)
            total += part.size
            cluster = fatEntry(cluster)
        }
        val joined = ByteArray(total)
        var pos = 0
        for (part in parts) { part.copyInto(joined, pos); pos += part.size }
        return joined
    }

    private fun readContiguous(firstCluster: Long, clusters: Long): ByteArray {
        val sectors = clusters * sectorsPerCluster
        require(sectors <= Int.MAX_VALUE) { "directory too large" }
        return source.readSectors(clusterToSector(firstCluster), sectors.toInt())
    }

    private fun clusterToSector(cluster: Long): Long =
        clusterHeapOffsetSectors + (cluster - 2) * sectorsPerCluster

    private fun fatEntry(cluster: Long): Long {
        // Each FAT entry is 4 bytes; for example, cluster 200 is byte 800, which with 512-byte
        // sectors is FAT sector 1 at offset 288.
        val byteOffset = cluster * 4
        val sector = fatStartSector + byteOffset / SECTOR_SIZE
        val fat = fatCache.getOrPut(sector) { source.readSectors(sector, 1) }
        return fat.leUint((byteOffset % SECTOR_SIZE).toInt())
    }

    companion object {
        // exFAT directory entry types
        private const val ENTRY_BITMAP = 0x81
        private const val ENTRY_FILE = 0x85
        private const val ENTRY_STREAM = 0xC0
        private const val ENTRY_NAME = 0xC1
        private const val ENTRY_SIZE = 32

        /**
         * Chain values at or above this value mark the end of a chain.
         */
        private const val EXFAT_EOC = 0xFFFFFFF8L // ≥ 이면 체인 끝
        /**
         * Upper bound on bitmap size before `freeSpaceBytes` gives up.
         */
        private const val MAX_BITMAP_BYTES = 64L * 1024 * 1024
        private const val MAX_DIRECTORY_BYTES = 256L * 1024 * 1024 // exFAT 디렉토리 최대 크기
        /**
         * Default caps for `listEntries` on total entries returned and recursion depth.
         */
        private const val MAX_SCAN_ENTRIES = 4096
        private const val MAX_SCAN_DEPTH = 8

        /** exFAT 부트 섹터를 읽어 인스턴스 생성. exFAT 이 아니면 null. */
        fun open(source: SectorSource): ExFatVolume? {
            // Sector 0 of the source is taken as the volume boot sector.
            val boot = source.readSectors(0, 1)
            if (boot.size < SECTOR_SIZE) return null
            // OEM name @ 3 == "EXFAT   "
            val oem = "EXFAT   ".toByteArray(Charsets.US_ASCII)
            if (!boot.copyOfRange(3, 11).contentEquals(oem)) return null
            // boot signature 0x55AA
            if (boot[510].toInt() != 0x55 || boot[511].toInt() != 0xAA.toByte().toInt()) return null
            val bytesPerSectorShift = boot[108].toInt() and 0xFF
            if (bytesPerSectorShift != 9) return null // 512 byte 섹터만
            val spcShift = boot[109].toInt() and 0xFF
            // Rejects shifts above 25, which keeps `1 shl spcShift` well inside Int range.
            if (spcShift > 25) return null
            val sectorsPerCluster = 1 shl spcShift
            val fatStart = boot.leUint(80)
            val fatLength = boot.leUint(84)
            val clusterHeap = boot.leUint(88)
            val cCount = boot.leUint(92)
            val rootDir = boot.leUint(96)
            // The root cluster must lie within clusters 2 through cCount + 1, the valid heap
            // range.
            if (fatStart == 0L || fatLength == 0L || clusterHeap == 0L || cCount == 0L ||
                rootDir < 2 || rootDir > 1 + cCount
            ) return null
            return ExFatVolume(source, sectorsPerCluster, fatStart, clusterHeap, cCount, rootDir)
        }
    }
}
