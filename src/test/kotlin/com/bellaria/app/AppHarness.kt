/*
 * Stands in for the system in Robolectric tests. drive() creates a file-backed USB drive and
 * returns it as the app lists it, runStartedServices() runs any services the app started, and
 * await() polls UsbOperationStore until a condition holds. await also records whether any
 * notification has shown progress.
 */
package com.bellaria.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.bellaria.app.operation.UsbOperationService
import com.bellaria.app.operation.UsbOperationState
import com.bellaria.app.operation.UsbOperationStore
import com.bellaria.app.usb.UsbDeviceItem
import com.bellaria.app.usb.UsbMassStorageHelper
import com.bellaria.stubs.usbdrive.ImageUsbDrive
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the system's part under Robolectric: drives, started services, the main looper. */
object AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set once any notification carries a positive progress value, and never cleared here.
     */
    var sawProgressNotification = false

    /** A sparse image-backed drive, attached and listed as the app lists it. */
    fun drive(sizeBytes: Long, hasPermission: Boolean = true): Pair<File, UsbDeviceItem> {
        val image = File.createTempFile("drive", ".img").apply { deleteOnExit() }
        RandomAccessFile(image, "rw").use { it.setLength(sizeBytes) }
        val device = ImageUsbDrive.attach(app, image, hasPermission)
        // first throws if the attached drive does not appear in the app's list.
        return image to UsbMassStorageHelper.getMassStorageDevices(app).first { it.usbDevice == device }
    }

    /**
     * Drains the queue of started services, including ones started while an earlier service was
     * running. Each intent gets a fresh service instance, created and started with start id 1.
     */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(UsbOperationService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /**
     * Each pass runs pending main-looper work, records progress notifications, then checks the
     * condition. It polls every 5 ms and fails after 120 s with the last state seen.
     */
    fun await(condition: (UsbOperationState) -> Boolean): UsbOperationState {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            if (notifications.any { it.extras.getInt(Notification.EXTRA_PROGRESS) > 0 }) sawProgressNotification = true
            // Under the store's lock, a state seen here has already been posted to the activity's collector.
            val state = synchronized(UsbOperationStore) { UsbOperationStore.state.value }
            if (condition(state)) return state
            check(System.currentTimeMillis() < deadline) { "Timed out in state $state" }
            Thread.sleep(5)
        }
    }
}
