/*
 * Drives MainActivity end to end under Robolectric, using image-backed drives from AppHarness.
 * Each test selects a drive, clicks a button, lets runOperation start the queued service and wait
 * on the store, then checks texts, dialogs or the image's bytes. An install runs in two rounds:
 * the first stops at the confirmation dialog and the second, after confirming, at the result.
 */
package com.bellaria.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.bellaria.app.AppHarness.app
import com.bellaria.app.AppHarness.await
import com.bellaria.app.AppHarness.drive
import com.bellaria.app.AppHarness.runStartedServices
import com.bellaria.app.inspect.DriveInspector
import com.bellaria.app.inspect.PartitionStyle
import com.bellaria.app.install.InstallerAssets
import com.bellaria.app.installer.TestDrive
import com.bellaria.app.installer.VentoyInstaller
import com.bellaria.app.operation.UsbOperationStore
import com.bellaria.app.operation.UsbPermissionReceiver
import com.bellaria.stubs.usbdrive.ImageUsbDrive
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drives = activity.findViewById<Spinner>(R.id.spinner_usb)!!
        // Position 0 is the "Select a drive" placeholder, so the first real drive is selected
        // whenever one is listed.
        if (drives.count > 1) drives.setSelection(1, false)
        idle()
        return activity
    }

    /** Long enough for a frame, so layouts and the spinners' selection callbacks run. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun runOperation(): String {
        idle()
        runStartedServices()
        // Returns as soon as the operation ends or pauses for the erase confirmation, so install's
        // prepare step and the install itself each take their own call.
        await { !it.busy || it.awaitingConfirmation }
        idle()
        return UsbOperationStore.state.value.text.render(app)
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun attachedAndDetachedDrivesUpdateTheListAndChangingDriveDropsTheReport() {
        val activity = launch()
        val drives = activity.findViewById<Spinner>(R.id.spinner_usb)!!
        assertEquals(app.getString(R.string.usb_device_none), drives.selectedItem)
        val (_, drive) = drive(64L shl 20)
        idle()
        // The placeholder entry counts the connected drives, so one 64 MiB drive gives the header
        // plus its display name.
        assertEquals(listOf("Select a drive (1 connected)", drive.displayName), List(drives.count) { drives.getItemAtPosition(it) })
        activity.click(R.id.tab_inspect)
        drives.setSelection(1, false)
        idle()
        activity.click(R.id.button_inspect)
        runOperation()
        assertTrue(activity.text(R.id.text_inspect_result), activity.text(R.id.text_inspect_result).contains(app.getString(R.string.inspect_note_empty)))
        // Going back to the placeholder must clear the inspect result to its placeholder text.
        drives.setSelection(0, false)
        idle()
        assertEquals(app.getString(R.string.inspect_result_placeholder), activity.text(R.id.text_inspect_result))
        ImageUsbDrive.detach(app, drive.usbDevice)
        idle()
        assertEquals(listOf(app.getString(R.string.usb_device_none)), List(drives.count) { drives.getItemAtPosition(it) })
    }

    @Test
    fun installWithGptAndReservedSpaceShowsEachStageComplete() {
        val (image, _) = drive(256L shl 20)
        val activity = launch()
        // Index 1 of the scheme spinner is GPT, as the confirmation message asserted below shows.
        activity.findViewById<Spinner>(R.id.spinner_partition_scheme)!!.setSelection(1)
        activity.findViewById<EditText>(R.id.edit_reserved_space)!!.setText("4M")
        activity.click(R.id.button_install)
        // This first round only runs the preflight and leaves the confirmation dialog open.
        runOperation()
        assertTrue(shadowOf(latestDialog()).message.contains("GPT"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.install_success_confirmed, "Bellaria Image drive ${image.name}"), runOperation())
        val states = listOf(R.id.text_stage_boot_state, R.id.text_stage_core_state, R.id.text_stage_data_state,
            R.id.text_stage_efi_state, R.id.text_stage_verify_state).map { activity.text(it) }
        assertEquals(List(5) { app.getString(R.string.progress_state_complete) }, states)
        assertEquals(app.getString(R.string.install_success), activity.text(R.id.button_install))
        val report = DriveInspector(TestDrive(image, image.length())).inspect(InstallerAssets.load(app.assets).ventoyDiskImg)
        assertEquals(PartitionStyle.GPT, report.partitionStyle)
        // On this 256 MiB image there are 524288 sectors. The EFI partition must end before the 4M
        // reserve (8192 sectors of 512 bytes) and the 33 sectors at the end of the disk that hold
        // the backup GPT header and its entries, that is at or below sector 516063.
        assertTrue(report.ventoyLayout!!.let { it.efiStartSector + it.efiSectorCount } <= image.length() / 512 - 33 - 8192)
    }

    @Test
    fun inspectShowsTheReportAndUpdateRepairsTheSameVersion() {
        val (image, _) = drive(256L shl 20)
        val assets = InstallerAssets.load(app.assets)
        // Installs Ventoy directly with MBR and no reserve, so the drive already has the bundled
        // version before the app sees it.
        VentoyInstaller(TestDrive(image, image.length()))
            .install(assets.bootImg, assets.coreImg, assets.ventoyDiskImg, false, 0) { _, _, _ -> }
        val activity = launch()
        activity.click(R.id.tab_inspect)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panel_inspect)!!.visibility)
        activity.click(R.id.button_inspect)
        assertEquals(app.getString(R.string.inspect_done), runOperation())
        val report = activity.text(R.id.text_inspect_result)
        assertTrue(report, report.contains("Partition style: MBR") && report.contains("installed, version 1.1.07"))
        assertTrue(report, report.contains(app.getString(R.string.inspect_note_up_to_date)))
        activity.click(R.id.tab_update)
        assertEquals(app.getString(R.string.update_repair), activity.text(R.id.button_update))
        activity.click(R.id.button_update)
        // Updating to the same version reports "already current" with that version.
        assertEquals(app.getString(R.string.update_already_current, "1.1.07"), runOperation())
    }

    @Test
    fun pendingInstallWaitsForPermissionAndCanBeCancelled() {
        val (_, drive) = drive(128L shl 20, hasPermission = false)
        val activity = launch()
        activity.click(R.id.button_install)
        // Without USB permission the install waits instead of starting the service.
        assertTrue(UsbOperationStore.state.value.waitingPermission)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_cancel_pending)!!.visibility)
        activity.click(R.id.button_cancel_pending)
        assertEquals(app.getString(R.string.operation_cancelled), UsbOperationStore.state.value.text.render(app))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_cancel_pending)!!.visibility)

        // Granted through the permission broadcast, the drive is read and the erase can still be refused.
        activity.click(R.id.button_install)
        val id = UsbOperationStore.state.value.id
        app.getSystemService(UsbManager::class.java)!!.grantPermission(drive.usbDevice)
        // Sends the permission broadcast the system would send, with the operation id in the data
        // URI, so the receiver resumes the waiting operation.
        val data = Uri.parse("bellaria://operation/$id")
        PendingIntent.getBroadcast(app, 0, Intent(app, UsbPermissionReceiver::class.java).setData(data),
            PendingIntent.FLAG_MUTABLE).send()
        idle()
        runOperation()
        // Declining the erase confirmation must end the operation as cancelled, not busy.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(UsbOperationStore.state.value.busy)
        assertEquals(app.getString(R.string.operation_cancelled), UsbOperationStore.state.value.text.render(app))
    }

    @Test
    fun reservedSpaceThatIsNotASizeOrTooLargeShowsItsErrorWithoutErasing() {
        // A bare number is taken as MiB once trimmed, GiB as a binary unit, and a size too large
        // to represent gives null.
        assertEquals(512L shl 20, MainActivity.parseReservedSpace(" 512 "))
        assertEquals(2L shl 30, MainActivity.parseReservedSpace("2GiB"))
        assertNull(MainActivity.parseReservedSpace("99999999999T"))
        val (image, _) = drive(128L shl 20)
        // Fills sector 0 with 7s, so the last assertion can prove nothing was written.
        RandomAccessFile(image, "rw").use { it.write(ByteArray(512) { 7 }) }
        val activity = launch()
        val edit = activity.findViewById<EditText>(R.id.edit_reserved_space)!!
        edit.setText("lots")
        // Input that does not parse shows as a field error and never starts an operation.
        activity.click(R.id.button_install)
        assertEquals(app.getString(R.string.reserved_space_invalid), edit.error)
        assertFalse(UsbOperationStore.state.value.busy)
        edit.setText("1G")
        activity.click(R.id.button_install)
        // 1G cannot fit on a 128 MiB drive, so the preflight refuses it, and the refusal also
        // shows as a field error.
        runOperation()
        assertTrue(edit.error.toString(), edit.error.startsWith("Too much reserved space"))
        assertTrue(image.inputStream().use { it.readNBytes(512) }.all { it == 7.toByte() })
    }

    @Test
    fun notificationsAreAskedForDiagnosticsSavedAndHelpOpens() {
        val activity = launch()
        // Launching the activity asks for the notification permission first.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
        assertTrue(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            .contains(Manifest.permission.POST_NOTIFICATIONS))
        activity.click(R.id.button_help)
        assertEquals(app.getString(R.string.help_title), shadowOf(latestDialog()).title)
        activity.click(R.id.button_diagnostics)
        assertTrue(shadowOf(latestDialog()).message.contains("Bellaria diagnostics"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val saved = tmp.newFile("diagnostics.txt")
        // Stands in for the document picker by returning a local file URI, which the activity then
        // writes the diagnostics to.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        assertTrue(saved.readText().startsWith("Bellaria diagnostics"))
        assertEquals(app.getString(R.string.diagnostics_saved), ShadowToast.getTextOfLatestToast())
    }
}
