/*
 * Stand-in for the libaums library (me.jahnen.libaums:core), which the registries here do not
 * serve, written from Bellaria's callers: bulk transfers on a mass-storage interface's endpoints.
 */
package me.jahnen.libaums.core.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import java.nio.ByteBuffer

class BulkTransport(
    private val connection: UsbDeviceConnection,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint,
) {
    private val piece = ByteArray(MAX_PIECE)

    /** Sends [length] bytes from the buffer's position on, advancing it. */
    fun bulkOut(buffer: ByteBuffer, length: Int) {
        var left = length
        while (left > 0) {
            val size = minOf(left, MAX_PIECE)
            buffer.get(piece, 0, size)
            val sent = connection.bulkTransfer(outEndpoint, piece, 0, size, TIMEOUT_MS)
            if (sent != size) throw IOException("Bulk OUT transfer failed ($sent of $size bytes)")
            left -= size
        }
    }

    /** Receives up to [length] bytes into the buffer from its position on; a short transfer ends the data. */
    fun bulkIn(buffer: ByteBuffer, length: Int) {
        var left = length
        while (left > 0) {
            val size = minOf(left, MAX_PIECE)
            val received = connection.bulkTransfer(inEndpoint, piece, 0, size, TIMEOUT_MS)
            if (received < 0) throw IOException("Bulk IN transfer failed")
            buffer.put(piece, 0, received)
            if (received < size) return
            left -= size
        }
    }

    private companion object {
        const val MAX_PIECE = 16 * 1024
        const val TIMEOUT_MS = 5000
    }
}
