/*
 * Installs onto TestDrives in both MBR and GPT styles. It checks the resulting layout through
 * DriveInspector and through raw bytes: partition positions, the exFAT main and backup boot
 * regions, free space, an fsck pass, and both GPT headers with their CRCs. Separate tests show
 * that every refused install throws before any write, and that the inspector finds the version
 * file deep inside a FAT16 directory.
 */
package com.bellaria.app.installer

import com.bellaria.app.inspect.DriveInspector
import com.bellaria.app.inspect.PartitionStyle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class VentoyInstallerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun installedLayoutIsRecognisedAndDataPartitionIsCleanExfat() {
        val img = makeImages(tmp.newFolder())
        // MBR, no reserve: 32 KiB clusters. GPT, largest reserve: minimum data partition, 4 KiB clusters.
        for (gpt in listOf(false, true)) {
            // Sizes are in MiB via shl 20. GPT uses the smaller drive together with the largest
            // reserve, which forces the minimum data partition.
            val drive = TestDrive(tmp.newFile(), if (gpt) 128L shl 20 else 320L shl 20)
            // maxReserveSectors gives the most sectors that can be held back at the end while a
            // data partition still fits.
            val reserve = if (gpt) VentoyInstaller.maxReserveSectors(drive.blocks, true) else 0L
            val calls = mutableListOf<Triple<String, Long, Long>>()
            VentoyInstaller(drive).install(img.boot, img.core, img.disk, gpt, reserve) { s, d, t -> calls += Triple(s, d, t) }
            val stages = calls.groupBy { it.first }
            assertEquals(listOf("MBR", "CORE", "PARTITION_1", "VENTOY"), calls.map { it.first }.distinct())
            // Within each stage the done count rises strictly, and the last report has done equal
            // to total.
            for (c in stages.values) assertTrue(c.zipWithNext().all { (a, b) -> a.second < b.second } && c.last().second == c.last().third)
            // Requires more than two VENTOY reports, so that stage reports progress in between and
            // not only at its start and end.
            assertTrue(stages["VENTOY"]!!.size > 2)

            val report = DriveInspector(drive).inspect(img.disk)
            val style = if (gpt) PartitionStyle.GPT else PartitionStyle.MBR
            assertEquals(listOf(true, style, "1.1.07", "1.1.07"), report.run { listOf(ventoyDetected, partitionStyle, ventoyVersion, bundledVersion) })
            val layout = report.ventoyLayout!!
            val dataSectors = layout.dataSectorCount!!
            // Data starts at sector 2048 and EFI follows it directly with 65536 sectors. EFI must
            // end at the last sector for MBR, or 33 sectors plus the reserve earlier for GPT,
            // leaving room for the backup GPT.
            assertEquals(
                listOf(2048L, 2048L + dataSectors, 65536L, drive.blocks - if (gpt) 33 + reserve else 0L),
                listOf(layout.dataStartSector, layout.efiStartSector, layout.efiSectorCount, layout.efiStartSector + 65536),
            )
            if (gpt) assertEquals(VentoyInstaller.MIN_DATA_SECTORS, dataSectors)

            // Sectors 2048 to 2059 are the exFAT main boot region and 2060 to 2071 its backup, and
            // the two must be identical.
            val region = drive.bytes(2048L * 512 until 2060L * 512)
            assertArrayEquals(region, drive.bytes(2060L * 512 until 2072L * 512))
            // copyOf cuts the region at the end of sector s, so takeLast(2) is that sector's last
            // two bytes. Each of the extended boot sectors 1 to 8 must end in 0x55 0xAA.
            for (s in 1..8) assertEquals(listOf<Byte>(0x55, 0xAA.toByte()), region.copyOf(s * 512 + 512).takeLast(2))
            val b = ByteBuffer.wrap(region).order(LITTLE_ENDIAN)
            // Byte 109 of an exFAT boot sector is the cluster size as a shift of 512. A shift of 6
            // gives 32768 bytes and a shift of 3 gives 4096, and offset 64 holds the partition
            // offset.
            val clusterBytes = 512L shl region[109].toInt()
            assertEquals(listOf(2048L, if (gpt) 4096L else 32768L), listOf(b.getLong(64), clusterBytes))
            // Clusters 2 up to the root directory's (bitmap, up-case table, root) are in use, the rest free.
            assertEquals((b.getInt(92) - b.getInt(96) + 1) * clusterBytes, report.dataPartition!!.freeBytes)
            assertEquals(0, report.dataPartition!!.fileCount)
            val (code, out) = drive.fsckExfat(2048, dataSectors, tmp.newFile())
            // fsck's output is the assertion message, so a failure shows what fsck found.
            assertEquals(out, 0, code)

            // Checks the primary GPT header at LBA 1 and the backup at the last sector, and each
            // one's own-LBA field at offset 24 must equal where it sits.
            if (gpt) for (lba in listOf(1L, drive.blocks - 1)) {
                val h = ByteBuffer.wrap(drive.sector(lba)).order(LITTLE_ENDIAN)
                assertEquals(lba, h.getLong(24))
                // Offset 72 is the entry array's LBA, and its 32 sectors hold 128 entries of 128
                // bytes. Their CRC32 is stored at offset 88.
                assertEquals(crc((0 until 32).map { drive.sector(h.getLong(72) + it) }.reduce(ByteArray::plus)), h.getInt(88))
                val stored = h.getInt(16)
                // The header CRC covers its 92 bytes with the CRC field zeroed. putInt changes the
                // wrapped array itself, which is why the stored value is read first.
                assertEquals(stored, crc(h.putInt(16, 0).array().copyOf(92)))
            }
        }
    }

    @Test
    fun refusalsWriteNothing() {
        val img = makeImages(tmp.newFolder())
        // This is one sector short of the 2048 lead sectors, the 65536 EFI sectors and the minimum
        // data partition.
        val tooSmall = 2048L + 65536 + VentoyInstaller.MIN_DATA_SECTORS - 1
        val threeTiB = 3L shl 40
        val mib128 = 128L shl 20
        assertEquals(-1L, VentoyInstaller.maxReserveSectors(tooSmall, false))
        // MBR's 32-bit sector fields cannot span 3 TiB, so no reserve works, while GPT accepts the
        // same size.
        assertEquals(-1L, VentoyInstaller.maxReserveSectors(threeTiB / 512, false))
        assertTrue(VentoyInstaller.maxReserveSectors(threeTiB / 512, true) > 0)
        fun refused(size: Long, gpt: Boolean, reserve: Long = 0, boot: ByteArray = img.boot, core: ByteArray = img.core, disk: ByteArray = img.disk) {
            val drive = TestDrive(tmp.newFile(), size)
            assertThrows(IOException::class.java) { VentoyInstaller(drive).install(boot, core, disk, gpt, reserve) { _, _, _ -> } }
            // Zero writes shows that each check runs before the first write.
            assertEquals(0, drive.writes)
        }
        refused(tooSmall * 512, false)
        refused(threeTiB, false)
        // These are one sector past the largest allowed reserve and a negative reserve. The cases
        // after them use a boot, core or disk image of the wrong size.
        refused(mib128, true, VentoyInstaller.maxReserveSectors(mib128 / 512, true) + 1)
        refused(mib128, false, -1)
        refused(mib128, true, boot = img.boot.copyOf(400))
        refused(mib128, true, core = ByteArray(2014 * 512 + 1))
        refused(mib128, true, disk = img.disk + ByteArray(1))
    }

    @Test
    fun grubCfgIsFoundPastTheFirstClusterOfItsDirectory() {
        // Long-named files put GRUB.CFG in the third 2 KiB cluster of GRUB.
        val img = File(tmp.root, "efi.img")
        // A FAT16 image with 4 sectors per cluster has 2 KiB clusters. Seventy long names take
        // several directory entries each, so the GRUB.CFG entry is added after them. The directory
        // path arrives as $1, and MTOOLS_SKIP_CHECK stops mtools from rejecting the image's
        // geometry.
        val script = "export MTOOLS_SKIP_CHECK=1 PATH=\$PATH:/usr/sbin:/sbin && cd \"$1\" && mkfs.fat -C -F 16 -s 4 -n VTOYEFI efi.img 16384 >/dev/null" +
            " && mmd -i efi.img ::/GRUB && for i in \$(seq 70); do echo \$i > theme-file-\$i.txt; mcopy -i efi.img theme-file-\$i.txt ::/GRUB/; done" +
            " && echo 'set VENTOY_VERSION=\"1.1.07\"' > grub.cfg && mcopy -i efi.img grub.cfg ::/GRUB/GRUB.CFG"
        assertEquals(0, ProcessBuilder("bash", "-c", script, "_", tmp.root.path).inheritIO().start().waitFor())
        assertEquals("1.1.07", DriveInspector.readBundledVentoyVersion(img.readBytes()))
    }

    /**
     * CRC32.value is an unsigned Long, and toInt keeps its low 32 bits so it compares with getInt.
     */
    private fun crc(b: ByteArray) = CRC32().apply { update(b) }.value.toInt()
}
