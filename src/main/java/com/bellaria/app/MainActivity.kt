/*
 * Runs the app's one screen: it lists USB mass-storage drives in a spinner, reads a partition
 * scheme and a reserved-space size, and turns Install, Update and Inspect taps into UsbRequests.
 * start reserves each request in UsbOperationStore. It is then authorized at once or after a USB
 * permission broadcast, and UsbOperationService runs it. While started, the activity collects the
 * store's state and listens for attach and detach broadcasts. renderOperation turns one state into
 * stage rows, button text and enablement, the erase-confirm dialog and the drive report.
 * Diagnostics text can be shared or saved through the system document picker.
 */
package com.bellaria.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.bellaria.app.inspect.DriveNote
import com.bellaria.app.inspect.DriveReport
import com.bellaria.app.inspect.PartitionStyle
import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import com.bellaria.app.install.PartitionScheme
import com.bellaria.app.operation.StatusText
import com.bellaria.app.operation.UsbAction
import com.bellaria.app.operation.UsbOperationService
import com.bellaria.app.operation.UsbOperationState
import com.bellaria.app.operation.UsbOperationStore
import com.bellaria.app.operation.UsbPermissionReceiver
import com.bellaria.app.operation.UsbRequest
import com.bellaria.app.usb.UsbDeviceItem
import com.bellaria.app.usb.UsbMassStorageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * Set in onStart and cancelled in onStop, so the store's state is collected only while the
     * activity is started.
     */
    private var collectJob: Job? = null
    /**
     * Drive i appears at spinner position i + 1, because position 0 always holds a placeholder or
     * the no-drive line.
     */
    private var devices: List<UsbDeviceItem> = emptyList()
    /**
     * Kept as a connection key rather than a position, so the choice survives refreshDevices
     * rebuilding the list; null when the placeholder is chosen.
     */
    private var selectedKey: String? = null
    /**
     * At most one confirm dialog exists at a time; renderOperation creates it and dismisses it
     * once the state stops awaiting confirmation.
     */
    private var confirmDialog: AlertDialog? = null
    /**
     * Text from the last showDiagnostics call, held until the document picker returns to
     * onActivityResult.
     */
    private var pendingDiagnostics: String? = null

    private lateinit var spinnerUsb: Spinner
    private lateinit var spinnerScheme: Spinner
    private lateinit var editReserved: EditText
    private lateinit var buttonInstall: Button
    private lateinit var buttonUpdate: Button
    private lateinit var buttonInspect: Button
    private lateinit var buttonRefresh: Button
    private lateinit var buttonCancel: Button
    private lateinit var textInspect: TextView
    /**
     * Five label/state pairs in stage order; renderOperation addresses them by stage index.
     */
    private lateinit var stageRows: List<Pair<TextView, TextView>>

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Attach and detach both refresh the list, but only a detach tells the store which
            // device went away.
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    ?.let { UsbOperationStore.detached(it.deviceName) }
            }
            refreshDevices()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        spinnerUsb = view(R.id.spinner_usb)
        spinnerScheme = view(R.id.spinner_partition_scheme)
        editReserved = view(R.id.edit_reserved_space)
        buttonInstall = view(R.id.button_install)
        buttonUpdate = view(R.id.button_update)
        buttonInspect = view(R.id.button_inspect)
        buttonRefresh = view(R.id.button_refresh)
        buttonCancel = view(R.id.button_cancel_pending)
        textInspect = view(R.id.text_inspect_result)
        stageRows = listOf(
            R.id.text_stage_boot_label to R.id.text_stage_boot_state,
            R.id.text_stage_core_label to R.id.text_stage_core_state,
            R.id.text_stage_data_label to R.id.text_stage_data_state,
            R.id.text_stage_efi_label to R.id.text_stage_efi_state,
            R.id.text_stage_verify_label to R.id.text_stage_verify_state,
        ).map { (label, state) -> view<TextView>(label) to view<TextView>(state) }

        spinnerScheme.adapter = adapter(
            listOf(getString(R.string.partition_scheme_mbr), getString(R.string.partition_scheme_gpt))
        )
        spinnerUsb.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 gives index -1, which getOrNull turns into null, so choosing the
                // placeholder clears the selection.
                val key = devices.getOrNull(position - 1)?.connectionKey
                // The report is invalidated only on a real change of drive, so reselecting the
                // same key after a refresh keeps it.
                if (key != selectedKey) {
                    selectedKey = key
                    UsbOperationStore.invalidateReport()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        buttonRefresh.setOnClickListener { refreshDevices() }
        buttonInstall.setOnClickListener { onInstall() }
        // Update and Inspect carry only the action and drive; selectedDevice shows a toast and
        // yields null when no drive is chosen.
        buttonUpdate.setOnClickListener { selectedDevice()?.let { start(UsbRequest(UsbAction.UPDATE, it), it) } }
        buttonInspect.setOnClickListener { selectedDevice()?.let { start(UsbRequest(UsbAction.INSPECT, it), it) } }
        // Cancels whichever operation the store holds right now, by its current id.
        buttonCancel.setOnClickListener { UsbOperationStore.cancelPending(UsbOperationStore.state.value.id) }
        view<View>(R.id.tab_update).setOnClickListener { showTab(update = true) }
        view<View>(R.id.tab_inspect).setOnClickListener { showTab(update = false) }
        view<View>(R.id.button_diagnostics).setOnClickListener { showDiagnostics() }
        view<View>(R.id.button_help).setOnClickListener {
            AlertDialog.Builder(this).setTitle(R.string.help_title).setMessage(R.string.help_body)
                .setPositiveButton(android.R.string.ok, null).show()
        }
        textInspect.setOnClickListener { showImageNames() }
        // The screen opens on the Update tab, with the drive list and Secure Boot status filled
        // before onStart runs.
        showTab(update = true)
        refreshDevices()
        checkSecureBoot()
        // Notifications need a runtime grant only from API 33; the request goes through
        // NewerApiCalls because requestPermissions is newer than the minimum SDK.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            NewerApiCalls.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS
            )
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Registered here and unregistered in onStop, so attach and detach are seen only while the
        // activity is started.
        registerReceiver(usbReceiver, filter)
        // Drives may have changed while the activity was stopped, so the list is read again.
        refreshDevices()
        collectJob = scope.launch {
            UsbOperationStore.state.collect(MainActivityOnStartCollector(this@MainActivity))
        }
    }

    override fun onStop() {
        // Stops collecting state before the receiver is removed; the scope itself lives until
        // onDestroy.
        collectJob?.cancel()
        unregisterReceiver(usbReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // The dialog is dismissed before the scope ends so it does not outlive the activity's
        // window.
        confirmDialog?.dismiss()
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val content = pendingDiagnostics
        // A different request code, a cancelled picker, no chosen file or no pending text each
        // return here without a message.
        if (requestCode != REQUEST_SAVE_DIAGNOSTICS || resultCode != RESULT_OK || uri == null || content == null) return
        // Any exception while writing becomes a failure toast with its message, or with the
        // exception's class name when the message is null.
        val message = runCatching { writeContent(uri, content) }.fold(
            onSuccess = { getString(R.string.diagnostics_saved) },
            onFailure = { getString(R.string.diagnostics_failed, it.message ?: it.javaClass.simpleName) },
        )
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Sets every view from the given state alone, so applying the same state twice changes
     * nothing, except that the confirm dialog is only built once.
     */
    fun renderOperation(state: UsbOperationState) {
        view<TextView>(R.id.text_stage_title).text = getString(R.string.progress_title, state.text.render(this))
        val presentation = state.presentation
        // Stage states map by index onto stageRows, so a list longer than the five rows would
        // overrun it.
        presentation.stageStates.forEachIndexed { index, stageState ->
            val (text, color) = when (stageState) {
                InstallUiStageState.PENDING -> R.string.progress_state_pending to R.color.bellaria_text_secondary
                InstallUiStageState.ACTIVE -> R.string.progress_state_active to R.color.bellaria_primary
                InstallUiStageState.COMPLETE -> R.string.progress_state_complete to R.color.bellaria_success
                InstallUiStageState.FAILED -> R.string.progress_state_failed to R.color.bellaria_error
            }
            stageRows[index].second.setText(text)
            stageRows[index].second.setTextColor(getColor(color))
        }
        // Drawable levels run from 0 to 10000, so percent times 100 fills the bar proportionally:
        // 42 percent gives level 4200.
        view<View>(R.id.button_install_progress_fill).background.level = presentation.overallPercent * 100
        buttonInstall.text = when (presentation.actionState) {
            InstallActionState.IDLE -> getString(R.string.install_ventoy)
            InstallActionState.FLASHING -> getString(R.string.install_flashing_progress, presentation.overallPercent)
            InstallActionState.VERIFYING -> getString(R.string.install_verifying_progress, presentation.overallPercent)
            InstallActionState.SUCCESS -> getString(R.string.install_success)
            InstallActionState.FAILED -> getString(R.string.install_retry)
        }
        // While busy, every control that could start an operation or change the target drive is
        // disabled; Cancel is handled on its own below.
        listOf(buttonInstall, buttonUpdate, buttonInspect, buttonRefresh, spinnerUsb).forEach { it.isEnabled = !state.busy }
        // Cancel shows only while an operation waits on the user, either for the USB permission
        // prompt or for the erase confirmation.
        val pending = state.busy && (state.waitingPermission || state.awaitingConfirmation)
        buttonCancel.visibility = if (pending) View.VISIBLE else View.GONE
        // A reserved-space rejection reported by the operation is placed on the input field once
        // the operation is no longer busy.
        if (!state.busy && state.text.resource == R.string.reserved_space_too_large) {
            editReserved.error = state.text.render(this)
        }
        renderReport(state.report)
        // The dialog needs a known capacity; it is built once and kept while confirmation is
        // pending, and every other state closes it.
        if (state.awaitingConfirmation && state.capacity != null) {
            if (confirmDialog == null) confirmDialog = confirmInstall(state)
        } else {
            confirmDialog?.dismiss()
            confirmDialog = null
        }
    }

    private fun renderReport(report: DriveReport?) {
        val ventoyVersion = report?.ventoyVersion
        // Versions are shown only when Ventoy was detected, and a null version reads as unknown.
        view<TextView>(R.id.text_update_status).text = if (report != null && report.ventoyDetected) {
            getString(R.string.update_status_detected, version(ventoyVersion), version(report.bundledVersion))
        } else getString(R.string.update_status_none)
        buttonUpdate.setText(
            if (ventoyVersion != null && ventoyVersion == report.bundledVersion) R.string.update_repair
            else R.string.update_run
        )
        // With no report, the placeholder text is shown instead.
        textInspect.text = report?.let { reportText(it) } ?: getString(R.string.inspect_result_placeholder)
    }

    /**
     * Builds one line per fact about the drive, then one per note, and joins them with newlines.
     */
    private fun reportText(report: DriveReport): String {
        val lines = mutableListOf(getString(R.string.inspect_report_title))
        lines += getString(
            R.string.inspect_line_style,
            if (report.partitionStyle == PartitionStyle.NONE) getString(R.string.inspect_style_none)
            else report.partitionStyle.name
        )
        lines += if (report.ventoyDetected) {
            getString(R.string.inspect_line_ventoy_present, version(report.ventoyVersion))
        } else getString(R.string.inspect_line_ventoy_absent)
        lines += getString(R.string.inspect_line_bundled, version(report.bundledVersion))
        lines += getString(R.string.inspect_line_capacity, size(report.capacityBytes))
        report.dataPartition?.let { data ->
            val free = if (data.freeBytes < 0) getString(R.string.inspect_version_unknown) else size(data.freeBytes)
            lines += getString(R.string.inspect_line_free, free, size(data.totalBytes))
            lines += getString(R.string.inspect_line_files, data.fileCount, data.bootableCount)
            if (data.bootableNames.isNotEmpty()) {
                lines += getString(R.string.inspect_line_iso_names, data.bootableNames.take(SHOWN_NAMES).joinToString())
            }
            // The overflow line counts from bootableCount, not from the name list: with 8 images,
            // 5 names are listed and this line reports 8 - 5 = 3 more.
            if (data.bootableCount > SHOWN_NAMES) {
                lines += getString(R.string.inspect_line_iso_more, data.bootableCount - SHOWN_NAMES)
            }
            if (data.zeroByteBootableCount > 0) {
                lines += getString(
                    R.string.inspect_line_zero_byte_images,
                    data.zeroByteBootableCount,
                    data.zeroByteBootableNames.joinToString(),
                )
            }
        }
        report.notes.forEach { note ->
            lines += getString(
                when (note) {
                    DriveNote.DISK_EMPTY -> R.string.inspect_note_empty
                    DriveNote.NOT_VENTOY -> R.string.inspect_note_not_ventoy
                    DriveNote.VERSION_UNREADABLE -> R.string.inspect_note_version_unreadable
                    DriveNote.GPT_RECOMMENDED_OVER_2TB -> R.string.inspect_note_gpt_recommended
                    DriveNote.UPDATE_AVAILABLE -> R.string.inspect_note_update_available
                    DriveNote.UP_TO_DATE -> R.string.inspect_note_up_to_date
                    DriveNote.NEWER_THAN_BUNDLED -> R.string.inspect_note_newer_than_bundled
                }
            )
        }
        return lines.joinToString("\n")
    }

    private fun showImageNames() {
        // Without a data partition in the current report, tapping the report text does nothing.
        val data = UsbOperationStore.state.value.report?.dataPartition ?: return
        var message = data.bootableNames.joinToString("\n")
        // When truncated is set, an extra inspect_images_dialog_more line is appended after a
        // blank line.
        if (data.truncated) message += "\n\n" + getString(R.string.inspect_images_dialog_more)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.inspect_images_dialog_title, data.bootableCount))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun onInstall() {
        val device = selectedDevice() ?: return
        // Unparseable text stops here with a field error; valid text clears any earlier error
        // before the request is built.
        val reserveBytes = parseReservedSpace(editReserved.text.toString())
        if (reserveBytes == null) {
            editReserved.error = getString(R.string.reserved_space_invalid)
            return
        }
        editReserved.error = null
        // Position 1 means GPT because onCreate lists MBR first and GPT second, so the two orders
        // must stay in step.
        val scheme = if (spinnerScheme.selectedItemPosition == 1) PartitionScheme.GPT else PartitionScheme.MBR
        // The byte count becomes whole sectors by integer division, dropping any partial sector.
        start(UsbRequest(UsbAction.PREPARE, device, scheme, reserveBytes / SECTOR_SIZE), device)
    }

    private fun confirmInstall(state: UsbOperationState): AlertDialog {
        val request = state.request
        // A missing request, or any scheme other than GPT, shows the MBR label.
        val scheme = if (request?.scheme == PartitionScheme.GPT) R.string.partition_scheme_gpt_short
        else R.string.partition_scheme_mbr_short
        return AlertDialog.Builder(this)
            .setTitle(R.string.install_confirm_title)
            .setMessage(
                getString(
                    R.string.install_confirm_message,
                    request?.device?.displayName,
                    size(state.capacity ?: 0L),
                    getString(scheme),
                )
            )
            .setPositiveButton(R.string.install_confirm_erase) { _, _ ->
                if (UsbOperationStore.confirm(state.id)) UsbOperationService.start(this, state.id)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> UsbOperationStore.cancelPending(state.id) }
            .setCancelable(false)
            .show()
    }

    /** Reserves the operation, then starts it at once or after the user grants USB permission. */
    private fun start(request: UsbRequest, device: UsbDeviceItem) {
        // A null id means the store refused the request, and nothing more happens.
        val id = UsbOperationStore.reserve(request)
        if (id == null) {
            Toast.makeText(this, R.string.operation_start_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val manager = getSystemService(USB_SERVICE) as UsbManager
        // With permission already held, the operation is authorized and started without any
        // prompt.
        if (manager.hasPermission(device.usbDevice)) {
            if (UsbOperationStore.authorize(id)) UsbOperationService.start(this, id)
            return
        }
        // The operation id travels in the data URI, and distinct URIs keep the PendingIntents of
        // different operations apart even though all use request code 0.
        val intent = Intent(this, UsbPermissionReceiver::class.java)
            .setData(Uri.parse("bellaria://operation/$id"))
        // From API 31 a PendingIntent must declare its mutability; a mutable one lets UsbManager
        // add the grant result to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        manager.requestPermission(device.usbDevice, PendingIntent.getBroadcast(this, 0, intent, flags))
    }

    private fun selectedDevice(): UsbDeviceItem? {
        // Matched by key, not by spinner position, so it finds the chosen drive in a refreshed
        // list, or none.
        val device = devices.firstOrNull { it.connectionKey == selectedKey }
        if (device == null) Toast.makeText(this, R.string.no_usb, Toast.LENGTH_SHORT).show()
        return device
    }

    private fun refreshDevices() {
        devices = UsbMassStorageHelper.getMassStorageDevices(this)
        // With drives present, position 0 is a placeholder showing the count and drive i follows
        // at position i + 1; with none, the only line is the no-drive message.
        val items = if (devices.isEmpty()) listOf(getString(R.string.usb_device_none)) else {
            val count = getString(R.string.usb_device_count, devices.size)
            listOf(getString(R.string.usb_device_placeholder, count)) + devices.map { it.displayName }
        }
        spinnerUsb.adapter = adapter(items)
        // indexOfFirst gives -1 when the key is gone or null, so the selection falls to 0, the
        // placeholder; a key found at index 2 selects position 3.
        spinnerUsb.setSelection(devices.indexOfFirst { it.connectionKey == selectedKey } + 1)
    }

    private fun checkSecureBoot() {
        val status = view<TextView>(R.id.text_secure_boot_status)
        status.setText(R.string.secure_boot_checking)
        // Launched in scope, so it is cancelled with the activity in onDestroy if still running.
        scope.launch {
            // The check runs on the IO dispatcher, and any exception becomes null, which shows as
            // a failed check.
            val support = runCatching { withContext(Dispatchers.IO) { inspectSecureBoot() } }.getOrNull()
            status.setText(
                when {
                    support == null -> R.string.secure_boot_check_failed
                    support.supported -> R.string.secure_boot_verified
                    else -> R.string.secure_boot_missing
                }
            )
        }
    }

    private fun showDiagnostics() {
        val header = getString(R.string.diagnostics_header, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MODEL)
        val content = diagnosticsContent(header, UsbOperationStore.state.value.report)
        // Kept for onActivityResult, which needs this same text after the document picker returns.
        pendingDiagnostics = content
        AlertDialog.Builder(this)
            .setTitle(R.string.diagnostics_title)
            .setMessage(getString(R.string.diagnostics_review) + "\n\n" + content)
            .setPositiveButton(R.string.diagnostics_save) { _, _ ->
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, "bellaria-diagnostics.txt")
                // Saving goes through the system document picker, and the result returns to
                // onActivityResult under REQUEST_SAVE_DIAGNOSTICS.
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQUEST_SAVE_DIAGNOSTICS)
            }
            .setNeutralButton(R.string.diagnostics_share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content)
                // Sharing sends the same text as plain text through a chooser.
                startActivity(Intent.createChooser(send, getString(R.string.diagnostics_title)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showTab(update: Boolean) {
        view<View>(R.id.panel_update).visibility = if (update) View.VISIBLE else View.GONE
        view<View>(R.id.panel_inspect).visibility = if (update) View.GONE else View.VISIBLE
        // Each tab is paired with whether it is selected, and the selected one gets the filled
        // background and surface text color.
        listOf(R.id.tab_update to update, R.id.tab_inspect to !update).forEach { (id, selected) ->
            val tab = view<TextView>(id)
            tab.setBackgroundResource(if (selected) R.drawable.tab_selected else R.drawable.tab_unselected)
            tab.setTextColor(getColor(if (selected) R.color.bellaria_surface else R.color.bellaria_text_primary))
        }
    }

    /**
     * The selected item and the dropdown rows use separate layouts.
     */
    private fun adapter(items: List<String>) =
        ArrayAdapter(this, R.layout.item_spinner_selected, items).apply {
            setDropDownViewResource(R.layout.item_spinner_dropdown)
        }

    /**
     * A null version reads as the unknown-version string.
     */
    private fun version(version: String?) = version ?: getString(R.string.inspect_version_unknown)

    /**
     * Formats bytes as a file size for the current locale.
     */
    private fun size(bytes: Long) = Formatter.formatFileSize(this, bytes)

    /**
     * The !! throws if the id is missing from the layout.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    companion object {
        private const val REQUEST_NOTIFICATIONS = 1
        private const val REQUEST_SAVE_DIAGNOSTICS = 2
        /**
         * How many image names the report lists before it summarizes the rest as a count.
         */
        private const val SHOWN_NAMES = 5

        /** Bytes for a size such as "512" (MiB), "512M", "2G" or "1T"; null when it isn't one. */
        internal fun parseReservedSpace(text: String): Long? {
            // The whole text must match: digits, an optional K, M, G or T, and an optional B or
            // iB, in any case, with spaces around.
            val match = Regex("""\s*(\d+)\s*([KMGT]?)(i?B)?\s*""", RegexOption.IGNORE_CASE).matchEntire(text)
                ?: return null
            // The else branch can only mean T, since the regex admits nothing else in this group.
            val shift = when (match.groupValues[2].uppercase()) {
                "K" -> 10
                "", "M" -> 20
                "G" -> 30
                else -> 40
            }
            // Digit strings beyond the range of Long fail here and return null.
            val value = match.groupValues[1].toLongOrNull() ?: return null
            // Rejects values whose shift would overflow: with T (shift 40), anything above
            // Long.MAX_VALUE shr 40 = 8388607 gives null, while "2G" gives 2 shl 30 = 2147483648.
            return if (value > Long.MAX_VALUE shr shift) null else value shl shift
        }
    }
}
