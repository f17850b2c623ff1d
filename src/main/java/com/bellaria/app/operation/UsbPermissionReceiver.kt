/*
 * Finishes the permission step of a pending USB operation: the intent's id must match the store's
 * current operation while it is still waiting, the drive is found again by connection key, and a
 * missing drive or an ungranted permission cancels the operation with a status message.
 */
package com.bellaria.app.operation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.bellaria.app.R
import com.bellaria.app.usb.UsbMassStorageHelper

class UsbPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.data?.lastPathSegment?.toLongOrNull() ?: return
        val operation = UsbOperationStore.state.value
        if (operation.id != id || !operation.waitingPermission) return

        val device = UsbMassStorageHelper.getMassStorageDevices(context)
            .firstOrNull { it.connectionKey == operation.request?.deviceKey }
        if (device == null) {
            UsbOperationStore.cancelPending(id, StatusText(R.string.usb_disconnected))
            return
        }

        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!manager.hasPermission(device.usbDevice)) {
            UsbOperationStore.cancelPending(id, StatusText(R.string.permission_denied))
            return
        }

        if (UsbOperationStore.authorize(id)) UsbOperationService.start(context, id)
    }
}
