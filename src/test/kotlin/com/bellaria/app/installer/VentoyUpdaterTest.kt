/*
 * Installs an older 1.0.99 layout, writes user data into its data partition, and then updates it
 * with 1.1.07 images. It checks that only the MBR boot code, the core area and the EFI partition
 * changed, and that inspection reports the new version. A drive that has a valid MBR signature but
 * no recognised layout must be refused after the setup write alone.
 */
package com.bellaria.app.installer

import com.bellaria.app.inspect.DriveInspector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VentoyUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun updateRewritesBootCodeCoreAndEfiOnly() {
        val old = makeImages(tmp.newFolder(), "1.0.99")
        val new = makeImages(tmp.newFolder())
        val disk = new.disk
        // Marker bytes make the new boot and core images distinguishable on disk, and the last
        // assertion looks for them.
        val boot = new.boot.copyOf().also { it[100] = 7; it[500] = 9 }
        val core = new.core.copyOf().also { it[0] = 5 }
        for (gpt in listOf(false, true)) {
            val drive = TestDrive(tmp.newFile(), 48L shl 20)
            VentoyInstaller(drive).install(old.boot, old.core, old.disk, gpt, 0) { _, _, _ -> }
            // Sector 20000 lies inside the data partition, which starts at 2048, so the update
            // must leave it alone.
            drive.write(20000, ByteBuffer.wrap(Random.nextBytes(4096))) // a user's file in the data partition
            val before = DriveInspector(drive).inspect(disk)
            val efi = before.ventoyLayout!!.efiStartSector
            // The core area starts right after the MBR, or after the GPT header and its 32 entry
            // sectors at 34.
            val coreStart = if (gpt) 34L else 1L
            // The kept ranges are bytes 440 up to the core start (the MBR partition table, plus
            // the GPT for GPT), the data partition, and everything after EFI. Bytes 0 to 439 are
            // MBR boot code and are rewritten.
            val kept = listOf(440L until coreStart * 512, 2048L * 512 until efi * 512, (efi + 65536) * 512 until drive.file.length())
            val keptBefore = kept.map { drive.bytes(it) }

            val steps = mutableListOf<String>()
            val result = VentoyUpdater(drive).update(boot, core, disk) { s, _, _ -> steps += s }
            assertEquals(VentoyUpdateResult("1.0.99", "1.1.07"), result)
            assertEquals(listOf("MBR", "CORE", "VENTOY"), steps.distinct())
            val after = DriveInspector(drive).inspect(disk)
            // Inspection after the update matches the one before it except for the version, the
            // update flag and the notes.
            assertEquals(before.copy(ventoyVersion = "1.1.07", updateAvailable = false, notes = after.notes), after)
            kept.forEachIndexed { i, r -> assertArrayEquals(keptBefore[i], drive.bytes(r)) }
            assertEquals(listOf<Byte>(7, 5), listOf(drive.sector(0)[100], drive.sector(coreStart)[0]))
        }
    }

    @Test
    fun driveWithoutLayoutIsRefusedUntouched() {
        val img = makeImages(tmp.newFolder())
        val drive = TestDrive(tmp.newFile(), 128L shl 20)
        drive.write(0, ByteBuffer.wrap(ByteArray(512).also { it[510] = 0x55; it[511] = 0xAA.toByte() }))
        assertThrows(IOException::class.java) { VentoyUpdater(drive).update(img.boot, img.core, img.disk) { _, _, _ -> } }
        // The one write is the test's own setup, so the updater wrote nothing.
        assertEquals(1, drive.writes)
    }
}
