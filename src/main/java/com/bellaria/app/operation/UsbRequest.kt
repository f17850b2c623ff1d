/*
 * Describes one requested USB action on a target drive, with a partition scheme, reserved sectors
 * and an optional expected capacity.
 */
package com.bellaria.app.operation

import com.bellaria.app.install.PartitionScheme
import com.bellaria.app.usb.UsbDeviceItem

data class UsbRequest(
    val action: UsbAction,
    val device: UsbTarget,
    val scheme: PartitionScheme = PartitionScheme.MBR,
    val reserveSectors: Long = 0L,
    val expectedCapacity: Long? = null,
) {
    /**
     * Builds the target from a live device item's key and names; expectedCapacity stays null.
     */
    constructor(
        action: UsbAction,
        device: UsbDeviceItem,
        scheme: PartitionScheme = PartitionScheme.MBR,
        reserveSectors: Long = 0L,
    ) : this(
        action = action,
        device = UsbTarget(device.connectionKey, device.displayName, device.usbDevice.deviceName),
        scheme = scheme,
        reserveSectors = reserveSectors,
    )

    val deviceKey: String get() = device.connectionKey
}
