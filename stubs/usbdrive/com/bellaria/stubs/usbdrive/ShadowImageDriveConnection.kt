/*
 * Stand-in USB drive for tests, as no real drive can be had here: a Robolectric shadow of
 * UsbDeviceConnection that answers the bulk-only mass-storage protocol from the image file
 * ImageUsbDrive attached for the connection's device. Blocks are 512 bytes.
 */
package com.bellaria.stubs.usbdrive

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowImageDriveConnection {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    private var tag = 0
    private var status = 0
    private var residue = 0
    /** What the host reads next, and the status wrapper that follows a data stage. */
    private var toHost: ByteBuffer? = null
    private var afterData: ByteBuffer? = null
    /** Data the host still has to send, and what to do with it once complete. */
    private var fromHost: ByteBuffer? = null
    private var onData: ((ByteArray) -> Unit)? = null

    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface) = true

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val image = ImageUsbDrive.image(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")) ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            val data = toHost ?: return -1
            val size = minOf(length, data.remaining())
            data.get(buffer, offset, size)
            if (!data.hasRemaining()) toHost = afterData.also { afterData = null }
            return size
        }
        val pending = fromHost
        if (pending != null) {
            pending.put(buffer, offset, minOf(length, pending.remaining()))
            if (!pending.hasRemaining()) {
                fromHost = null
                onData?.invoke(pending.array())
                toHost = statusWrapper()
            }
            return length
        }
        val cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN)
        if (length != CBW_SIZE || cbw.getInt(0) != 0x43425355) return -1
        command(image, cbw)
        return length
    }

    private fun command(image: File, cbw: ByteBuffer) {
        tag = cbw.getInt(4)
        val length = cbw.getInt(8)
        val toDevice = cbw.get(12).toInt() and 0x80 == 0
        val cb = ByteBuffer.wrap(ByteArray(16).also { cbw.position(15); cbw.get(it) })
        val blocks = image.length() / BLOCK
        var response = ByteArray(0)
        onData = null
        status = when (cb.get(0).toInt() and 0xFF) {
            0x35 -> 0 // SYNCHRONIZE CACHE(10)
            0x25 -> { // READ CAPACITY(10): 0xFFFFFFFF when the last address needs more than 32 bits
                response = ByteBuffer.allocate(8).putInt(minOf(blocks - 1, 0xFFFFFFFFL).toInt()).putInt(BLOCK).array()
                0
            }
            0x9E -> if (cb.get(1).toInt() and 0x1F != 0x10) FAILED else { // READ CAPACITY(16)
                response = ByteBuffer.allocate(32).putLong(blocks - 1).putInt(BLOCK).array()
                0
            }
            0x28, 0x2A, 0x88, 0x8A -> { // READ(10), WRITE(10), READ(16), WRITE(16)
                val opcode = cb.get(0).toInt() and 0xFF
                val address = if (opcode >= 0x88) cb.getLong(2) else cb.getInt(2).toLong() and 0xFFFFFFFFL
                val count = if (opcode >= 0x88) cb.getInt(10).toLong() and 0xFFFFFFFFL else cb.getShort(7).toLong() and 0xFFFF
                if (address < 0 || address + count > blocks || count * BLOCK != length.toLong()) {
                    FAILED
                } else {
                    if (opcode == 0x28 || opcode == 0x88) {
                        response = RandomAccessFile(image, "r").use { it.seek(address * BLOCK); ByteArray(length).also(it::readFully) }
                    } else {
                        onData = { data -> RandomAccessFile(image, "rw").use { it.seek(address * BLOCK); it.write(data) } }
                    }
                    0
                }
            }
            else -> FAILED
        }
        residue = if (status == 0) 0 else length
        when {
            length == 0 -> toHost = statusWrapper()
            toDevice -> fromHost = ByteBuffer.allocate(length)
            // The data stage has the length the host asked for, padded with zeros.
            else -> {
                toHost = ByteBuffer.wrap(response.copyOf(length))
                afterData = statusWrapper()
            }
        }
    }

    private fun statusWrapper() = ByteBuffer.allocate(CSW_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x53425355).putInt(tag).putInt(residue).put(status.toByte()).also { it.rewind() }

    private companion object {
        const val BLOCK = 512
        const val CBW_SIZE = 31
        const val CSW_SIZE = 13
        const val FAILED = 1
    }
}
