/*
 * Runs UsbOperationService under Robolectric against image-backed drives from AppHarness. Each
 * request goes through UsbOperationStore: reserve returns an id, authorize grants it, and the
 * service is started with that id and run. The tests then wait on the store's state for a
 * predicate. Cases cover prepare, confirmation and install; update followed by inspect; a detach
 * during flashing; and the default crash handler writing to the file log.
 */
package com.bellaria.app.operation

import android.content.Intent
import android.hardware.usb.UsbManager
import com.bellaria.app.AppHarness.app
import com.bellaria.app.AppHarness.await
import com.bellaria.app.AppHarness.drive
import com.bellaria.app.AppHarness.runStartedServices
import com.bellaria.app.AppHarness.sawProgressNotification
import com.bellaria.app.InstallActionState
import com.bellaria.app.R
import com.bellaria.app.inspect.DriveInspector
import com.bellaria.app.inspect.DriveNote
import com.bellaria.app.inspect.PartitionStyle
import com.bellaria.app.install.InstallerAssets
import com.bellaria.app.install.PartitionScheme
import com.bellaria.app.installer.TestDrive
import com.bellaria.app.installer.VentoyInstaller
import com.bellaria.app.installer.makeImages
import com.bellaria.app.util.BellariaFileLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbOperationServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun start(id: Long): UsbOperationState {
        UsbOperationService.start(app, id)
        runStartedServices()
        // Returns once the operation ends or stops to await confirmation, as prepare does.
        return await { !it.busy || it.awaitingConfirmation }
    }

    private fun run(request: UsbRequest): UsbOperationState {
        // reserve gives null if another operation holds the store, which would fail the test here.
        val id = UsbOperationStore.reserve(request)!!
        assertTrue(UsbOperationStore.authorize(id))
        return start(id)
    }

    @Test
    fun prepareAwaitsConfirmationThenInstallWritesTheLayout() {
        val (image, drive) = drive(256L shl 20)
        // Asks for GPT with 8192 sectors held back at the end.
        val prepared = run(UsbRequest(UsbAction.PREPARE, drive, PartitionScheme.GPT, 8192))
        assertTrue(prepared.awaitingConfirmation)
        assertEquals(256L shl 20, prepared.capacity)
        assertTrue(UsbOperationStore.confirm(prepared.id))
        // Confirming turns the prepared operation into an install under the same id, so starting
        // that id again runs the install.
        val done = start(prepared.id)
        assertEquals(StatusText(R.string.install_success_confirmed, listOf(drive.displayName)), done.text)
        assertEquals(InstallActionState.SUCCESS, done.presentation.actionState)
        assertTrue(sawProgressNotification)
        // Reopens the image file directly to inspect what the service wrote.
        val report = DriveInspector(TestDrive(image, image.length())).inspect(InstallerAssets.load(app.assets).ventoyDiskImg)
        assertEquals(PartitionStyle.GPT, report.partitionStyle)
        assertEquals("1.1.07", report.ventoyVersion)
        val layout = report.ventoyLayout!!
        // EFI must end before the 33 backup GPT sectors and the 8192 reserved sectors.
        assertTrue(layout.efiStartSector + layout.efiSectorCount <= image.length() / 512 - 33 - 8192)
    }

    @Test
    fun updateRewritesAnOlderVentoyAndInspectionReportsTheBundledVersion() {
        val (image, drive) = drive(256L shl 20)
        val old = makeImages(tmp.newFolder(), "1.0.99")
        // The old layout is written straight to the image before the service sees the drive.
        VentoyInstaller(TestDrive(image, image.length())).install(old.boot, old.core, old.disk, false, 0) { _, _, _ -> }
        val updated = run(UsbRequest(UsbAction.UPDATE, drive))
        assertEquals(StatusText(R.string.update_result_versions, listOf("1.0.99", "1.1.07")), updated.text)
        val inspected = run(UsbRequest(UsbAction.INSPECT, drive))
        assertEquals(R.string.inspect_done, inspected.text.resource)
        assertEquals("1.1.07", inspected.report!!.ventoyVersion)
        assertEquals(listOf(DriveNote.UP_TO_DATE), inspected.report!!.notes)
    }

    @Test
    fun detachMidInstallEndsItAsFailed() {
        val (_, drive) = drive(512L shl 20)
        val id = UsbOperationStore.reserve(UsbRequest(UsbAction.INSTALL, drive))!!
        UsbOperationStore.authorize(id)
        UsbOperationService.start(app, id)
        runStartedServices()
        // Waits until writing has started, so the detach hits a running install rather than a
        // pending one.
        await { it.presentation.actionState == InstallActionState.FLASHING }
        // The broadcast carries the device the way Android's detach broadcast does.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, drive.usbDevice))
        val done = await { !it.busy }
        assertEquals(R.string.usb_disconnected, done.text.resource)
        assertEquals(InstallActionState.FAILED, done.presentation.actionState)
    }

    @Test
    fun crashStackTraceLandsInTheLogTail() {
        // runCatching absorbs anything the handler throws, so the log check still runs.
        runCatching {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
        assertTrue(BellariaFileLogger.readTail(app).contains("IllegalStateException: boom"))
    }
}
