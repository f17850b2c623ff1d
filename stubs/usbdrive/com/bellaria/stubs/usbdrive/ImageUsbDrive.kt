/*
 * Stand-in USB drive for tests, as no real drive can be had here: a UsbDevice with one bulk-only
 * mass-storage interface, registered with Robolectric's UsbManager and backed by an image file
 * that ShadowImageDriveConnection serves.
 */
package com.bellaria.stubs.usbdrive

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import org.robolectric.Shadows.shadowOf

object ImageUsbDrive {
    private val images = HashMap<String, File>()
    private var attached = 0

    /** The image's size must be a multiple of 512 bytes, the drive's block size. */
    fun attach(context: Context, image: File, hasPermission: Boolean = true): UsbDevice {
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, bulk, 512, 0), UsbEndpoint(0x02, bulk, 512, 0)))
        val configuration = UsbConfiguration(1, null, 0x80, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val name = "/dev/bus/usb/001/%03d".format(++attached)
        val device = UsbDevice.Builder(
            name, 0xbe11, 0x0001, 0, 0, 0, "Bellaria", "Image drive ${image.name}", "1.0",
            arrayOf(configuration), null, false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        images[name] = image
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        return device
    }

    fun detach(context: Context, device: UsbDevice) {
        images.remove(device.deviceName)
        shadowOf(usbManager(context)).removeUsbDevice(device)
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device)
    }

    /** The system's notice of the plug or unplug. */
    private fun broadcast(context: Context, action: String, device: UsbDevice) =
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    internal fun image(device: UsbDevice): File? = images[device.deviceName]

    private fun usbManager(context: Context) = context.getSystemService(UsbManager::class.java)
}
