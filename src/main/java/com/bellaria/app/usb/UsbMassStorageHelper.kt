/*
 * Finds attached bulk-only SCSI mass-storage interfaces and opens one as a block device.
 * getMassStorageDevices yields UsbDeviceItem values, which openBlockDevice takes. openBlockDevice
 * opens the connection, wraps a bulk transport in a SCSI driver, claims the interface and calls
 * init. It returns a BlockDeviceSession that holds the connection and interface until close.
 */
package com.bellaria.app.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

import me.jahnen.libaums.core.driver.BlockDeviceDriver
import me.jahnen.libaums.core.driver.scsi.ScsiBlockDevice
import me.jahnen.libaums.core.usb.BulkTransport

/**
 * Returns the result of operation; if it throws, close runs first and the original exception is
 * rethrown, with any exception from close attached as suppressed.
 */
fun <T> closeOnFailure(
    close: () -> Unit,
    operation: () -> T
): T {
    return try {
        operation()
    } catch (error: Exception) {
        try { close() } catch (closeError: Exception) {
            // The identity check is needed because addSuppressed rejects the exception itself.
            if (closeError !== error) error.addSuppressed(closeError)
        }
        throw error
    }
}

object UsbMassStorageHelper {
    /** Bulk-only SCSI mass-storage interfaces (class 8, subclass 6, protocol 0x50) of the attached devices. */
    fun getMassStorageDevices(context: Context): List<UsbDeviceItem> =
        usbManager(context).deviceList.values.sortedBy { it.deviceName }.flatMap { usbDevice ->
            (0 until usbDevice.interfaceCount).mapNotNull { index ->
                val usbInterface = usbDevice.getInterface(index)
                // Other interfaces are dropped, so one device may give zero or several items.
                if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_MASS_STORAGE ||
                    usbInterface.interfaceSubclass != 6 || usbInterface.interfaceProtocol != 0x50
                ) return@mapNotNull null
                val bulk = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                // An interface lacking a bulk endpoint in either direction is skipped; if there
                // are several, the first is used.
                val inEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return@mapNotNull null
                val outEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return@mapNotNull null
                UsbDeviceItem(displayName(usbDevice), usbDevice, usbInterface, inEndpoint, outEndpoint)
            }
        }

    /** Opens the device, claims its interface and reads the drive's size; on failure all of it is closed again. */
    fun openBlockDevice(context: Context, device: UsbDeviceItem): BlockDeviceSession {
        // A null connection becomes an IOException before anything needs closing.
        val connection = usbManager(context).openDevice(device.usbDevice)
            ?: throw IOException("Cannot open USB device ${device.displayName}")
        val blockDevice = ScsiDriveBlockDevice(
            ScsiBlockDevice(BulkTransport(connection, device.outEndpoint, device.inEndpoint), 0)
        )
        // The session is built before claiming so that its close can undo a partly finished open.
        val session = BlockDeviceSession(connection, device.usbInterface, blockDevice)
        return closeOnFailure(session::close) {
            // Passing true lets Android detach a kernel driver that holds the interface.
            if (!connection.claimInterface(device.usbInterface, true)) {
                throw IOException("Cannot claim the USB interface of ${device.displayName}")
            }
            blockDevice.init()
            session
        }
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Manufacturer and product name when the device gives them, else its vendor:product ids. */
    private fun displayName(device: UsbDevice): String =
        listOfNotNull(device.manufacturerName, device.productName).filter { it.isNotBlank() }.distinct()
            .joinToString(" ").ifEmpty { "%04x:%04x".format(device.vendorId, device.productId) }
}

class BlockDeviceSession internal constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val device: ScsiDriveBlockDevice,
) {
    /**
     * Exposed as the library type, while the session keeps the concrete type for cache
     * synchronization.
     */
    val blockDevice: BlockDeviceDriver get() = device

    /** SYNCHRONIZE CACHE(10); a non-good status throws InvalidCommandStatusException. */
    fun syncBeforeClose() = device.synchronizeCache()

    fun close() {
        // Also runs when the claim failed; the boolean results of release and close are ignored.
        connection.releaseInterface(usbInterface)
        connection.close()
    }
}
