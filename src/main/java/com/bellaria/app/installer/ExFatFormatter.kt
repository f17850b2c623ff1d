package com.bellaria.app.installer

import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/** Cluster sizes: 4 KiB up to 256 MiB, 32 KiB up to 32 GiB, 128 KiB above. */
private fun exFatSectorsPerCluster(volumeSectors: Long): Int = when {
    volumeSectors <= (256L shl 20) / SECTOR_SIZE -> 8
    volumeSectors <= (32L shl 30) / SECTOR_SIZE -> 64
    else -> 256
}

/** FAT starts 64 KiB into the volume, after the main and backup boot regions (24 sectors). */
private const val FAT_OFFSET = 128L
private const val BOOT_REGION_SECTORS = 12

/**
 * The writes that format [volumeSectors] sectors from [partitionStart] as an empty exFAT volume:
 * main and backup boot regions, the FAT (zeroed, with the chains of the allocation bitmap,
 * up-case table and root directory, which take the first clusters in that order), and those
 * clusters. The rest of the volume is left as it is.
 */
internal fun exFatRegions(partitionStart: Long, volumeSectors: Long, label: String): List<Region> {
    val spc = exFatSectorsPerCluster(volumeSectors)
    val clusterBytes = spc * SECTOR_SIZE
    val fatLength = ((volumeSectors - FAT_OFFSET) / spc + 2) * 4 / SECTOR_SIZE + 1
    val heapOffset = (FAT_OFFSET + fatLength + spc - 1) / spc * spc
    val clusterCount = (volumeSectors - heapOffset) / spc
    val bitmapBytes = (clusterCount + 7) / 8
    val upcase = upcaseTable()
    val bitmapClusters = ((bitmapBytes + clusterBytes - 1) / clusterBytes).toInt()
    val upcaseClusters = (upcase.size + clusterBytes - 1) / clusterBytes
    val rootCluster = 2 + bitmapClusters + upcaseClusters
    val used = bitmapClusters + upcaseClusters + 1

    val fat = ByteBuffer.allocate((used + 2) * 4).order(ByteOrder.LITTLE_ENDIAN)
    fat.putInt(0xFFFFFFF8.toInt()).putInt(-1)
    for (c in 2 until rootCluster + 1) {
        val last = c == 1 + bitmapClusters || c == 1 + bitmapClusters + upcaseClusters || c == rootCluster
        fat.putInt(if (last) -1 else c + 1)
    }
    val bitmap = ByteArray((used + 7) / 8)
    for (i in 0 until used) bitmap[i / 8] = (bitmap[i / 8].toInt() or (1 shl (i % 8))).toByte()

    val root = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN)
    root.put(0x83.toByte()).put(label.length.toByte()).put(label.toByteArray(Charsets.UTF_16LE))
    root.put(32, 0x81.toByte()).putInt(52, 2).putLong(56, bitmapBytes)
    root.put(64, 0x82.toByte()).putInt(68, checksum(upcase, upcase.size, false))
        .putInt(84, 2 + bitmapClusters).putLong(88, upcase.size.toLong())

    val boot = bootRegion(partitionStart, volumeSectors, fatLength, heapOffset, clusterCount, rootCluster, spc)
    fun cluster(n: Int) = partitionStart + heapOffset + (n - 2L) * spc
    return listOf(
        Region(partitionStart, boot + boot),
        Region(partitionStart + FAT_OFFSET, fat.array(), fatLength * SECTOR_SIZE),
        Region(cluster(2), bitmap, bitmapClusters.toLong() * clusterBytes),
        Region(cluster(2 + bitmapClusters), upcase, upcaseClusters.toLong() * clusterBytes),
        Region(cluster(rootCluster), root.array(), clusterBytes.toLong()),
    )
}

private fun bootRegion(
    partitionStart: Long, volumeSectors: Long, fatLength: Long, heapOffset: Long,
    clusterCount: Long, rootCluster: Int, spc: Int,
): ByteArray {
    val region = ByteArray(BOOT_REGION_SECTORS * SECTOR_SIZE)
    ByteBuffer.wrap(region).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(byteArrayOf(0xEB.toByte(), 0x76, 0x90.toByte())).put("EXFAT   ".toByteArray(Charsets.US_ASCII))
        putLong(64, partitionStart).putLong(72, volumeSectors)
        putInt(80, FAT_OFFSET.toInt()).putInt(84, fatLength.toInt())
        putInt(88, heapOffset.toInt()).putInt(92, clusterCount.toInt()).putInt(96, rootCluster)
        putInt(100, Random.nextInt()).putShort(104, 0x0100)
        put(108, 9).put(109, Integer.numberOfTrailingZeros(spc).toByte()).put(110, 1).put(111, 0x80.toByte())
        putShort(510, 0xAA55.toShort())
        // Extended boot sectors 1..8 end with their signature; sectors 9 (OEM) and 10 stay zero.
        for (s in 1..8) putInt(s * SECTOR_SIZE + 508, 0xAA550000.toInt())
        val sum = checksum(region, 11 * SECTOR_SIZE, true)
        for (i in 0 until SECTOR_SIZE / 4) putInt(11 * SECTOR_SIZE + i * 4, sum)
    }
    return region
}

/** exFAT's rotating checksum; the boot region's skips VolumeFlags (106, 107) and PercentInUse (112). */
private fun checksum(bytes: ByteArray, length: Int, bootRegion: Boolean): Int {
    var sum = 0
    for (i in 0 until length) {
        if (bootRegion && (i == 106 || i == 107 || i == 112)) continue
        sum = Integer.rotateRight(sum, 1) + (bytes[i].toInt() and 0xFF)
    }
    return sum
}

/** Up-case table for the BMP, with runs of unchanged characters compressed as 0xFFFF, run length. */
private fun upcaseTable(): ByteArray {
    val out = ByteBuffer.allocate(0x20000 + 4).order(ByteOrder.LITTLE_ENDIAN)
    fun upper(c: Int) = Character.toUpperCase(c.toChar()).code
    var c = 0
    while (c < 0x10000) {
        if (upper(c) != c) {
            out.putShort(upper(c).toShort()); c++
        } else {
            var n = 0
            while (c + n < 0x10000 && upper(c + n) == c + n) n++
            out.putShort(-1).putShort(n.toShort()); c += n
        }
    }
    return out.array().copyOf(out.position())
}
