/*
 * Pairs a USB device with one of its interfaces and that interface's bulk in and out endpoints.
 */
package com.bellaria.app.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class UsbDeviceItem(
    val displayName: String,
    val usbDevice: UsbDevice,
    val usbInterface: UsbInterface,
    val inEndpoint: UsbEndpoint,
    val outEndpoint: UsbEndpoint
) {
    /**
     * Rebuilt on each read from the device and interface fields.
     */
    val connectionKey: String
        get() = "${usbDevice.deviceName}:${usbDevice.deviceId}:${usbDevice.vendorId}:${usbDevice.productId}:${usbInterface.id}"
}
