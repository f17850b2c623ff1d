/*
 * Attaches ImageUsbDrive devices backed by sparse temporary files and lists them through
 * UsbMassStorageHelper. Each test opens a BlockDeviceSession and compares reads and writes with
 * the file's bytes. Cases cover transfers longer than one 1 MiB command that are not aligned to
 * it, a 3 TiB drive with block addresses above 32 bits, and reads past the end, which must fail.
 */
package com.bellaria.app.usb

import android.content.Context
import com.bellaria.stubs.usbdrive.ImageUsbDrive
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsbMassStorageHelperTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setLength only sizes the file, so even a 3 TiB image takes little real space.
     */
    private fun image(size: Long) = folder.newFile().also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }

    private fun fileBytes(file: File, offset: Long, size: Int) =
        RandomAccessFile(file, "r").use { it.seek(offset); ByteArray(size).also(it::readFully) }

    private fun putFileBytes(file: File, offset: Long, bytes: ByteArray) =
        RandomAccessFile(file, "rw").use { it.seek(offset); it.write(bytes) }

    /**
     * Picks the device whose display name ends with the file's name, and single fails if none or
     * several match.
     */
    private fun open(file: File) = UsbMassStorageHelper.openBlockDevice(
        context,
        UsbMassStorageHelper.getMassStorageDevices(context).single { it.displayName.endsWith(file.name) },
    )

    /**
     * Takes a block address and a byte length, and returns exactly that many bytes.
     */
    private fun BlockDeviceSession.read(block: Long, size: Int) =
        ByteBuffer.allocate(size).also { blockDevice.read(block, it) }.array()

    @Test
    fun listsDriveAndTransfersFileBytesInBothDirections() {
        val file = image(8L shl 20)
        val stored = Random(1).nextBytes(3 shl 20)
        // The data starts at byte 512, which is block 1.
        putFileBytes(file, 512, stored)
        val device = ImageUsbDrive.attach(context, file)
        assertEquals(device, UsbMassStorageHelper.getMassStorageDevices(context).single().usbDevice)

        val session = open(file)
        // The size must equal the file length exactly, so blocks is a true count here.
        assertEquals(file.length(), session.blockDevice.blocks * session.blockDevice.blockSize)
        // Longer than one 1 MiB command and not aligned to it.
        assertArrayEquals(stored, session.read(1, stored.size))
        // 2 MiB plus 1024 bytes splits into two full 1 MiB commands and a 1024-byte remainder.
        val written = Random(2).nextBytes((2 shl 20) + 1024)
        session.blockDevice.write(4099, ByteBuffer.wrap(written))
        // Syncs before closing, then checks the bytes through the file itself.
        session.syncBeforeClose()
        session.close()
        assertArrayEquals(written, fileBytes(file, 4099L * 512, written.size))

        ImageUsbDrive.detach(context, device)
        // Detaching removes the drive from the listing.
        assertEquals(emptyList<UsbDeviceItem>(), UsbMassStorageHelper.getMassStorageDevices(context))
    }

    @Test
    fun driveOver2TiBHasFullSizeAndTransfersPastBlock0xFFFFFFFF() {
        val file = image(3L shl 40)
        ImageUsbDrive.attach(context, file)
        val session = open(file)
        // 3 TiB is 6,442,450,944 blocks, beyond what 32 bits can count.
        assertEquals(3L shl 40, session.blockDevice.blocks * 512)

        val stored = Random(3).nextBytes(4096)
        // Block 0x100000010 lies beyond any 32-bit block address.
        putFileBytes(file, 0x1_0000_0010L * 512, stored)
        assertArrayEquals(stored, session.read(0x1_0000_0010L, stored.size))
        // Crosses the 32-bit boundary: blocks 0xFFFFFFFE to 0x100000001.
        val written = Random(4).nextBytes(2048)
        // 2048 bytes are four blocks: 0xFFFFFFFE, 0xFFFFFFFF, 0x100000000 and 0x100000001.
        session.blockDevice.write(0xFFFF_FFFEL, ByteBuffer.wrap(written))
        assertArrayEquals(written, fileBytes(file, 0xFFFF_FFFEL * 512, written.size))
        session.close()
    }

    @Test
    fun commandWithFailedStatusIsAnError() {
        val small = image(1L shl 20)
        val large = image(3L shl 40)
        ImageUsbDrive.attach(context, small)
        ImageUsbDrive.attach(context, large)
        // Reads past the last block, by 10-byte and by 16-byte commands.
        assertThrows(IOException::class.java) { open(small).read(2047, 1024) }
        assertThrows(InvalidCommandStatusException::class.java) { open(large).read((3L shl 31) - 1, 1024) }
    }
}
