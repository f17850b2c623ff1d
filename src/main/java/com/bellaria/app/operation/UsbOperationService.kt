/*
 * Runs queued USB drive operations in a foreground service. start() sends an operation id,
 * onStartCommand claims the matching request from UsbOperationStore and launches run() on an IO
 * coroutine. run() looks up the drive by its connection key and hands off to prepare, install,
 * update or inspect. Progress goes through show(), which writes it both to the store and to the
 * single ongoing notification. The store is the shared state: it hands out requests, records
 * progress and final results, and answers isConnected for running operations, with the detach
 * receiver feeding it. An exception thrown inside run() ends the operation as failed, carrying its
 * message.
 */
package com.bellaria.app.operation

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.text.format.Formatter
import com.bellaria.app.InstallProgressPresentation
import com.bellaria.app.InstallProgressPresenter
import com.bellaria.app.NewerApiCalls
import com.bellaria.app.R
import com.bellaria.app.inspect.DriveInspector
import com.bellaria.app.inspect.SectorSource.Companion.SECTOR_SIZE
import com.bellaria.app.install.InstallProgress
import com.bellaria.app.install.InstallStage
import com.bellaria.app.install.InstallerAssets
import com.bellaria.app.install.PartitionScheme
import com.bellaria.app.install.TransferMeter
import com.bellaria.app.install.VentoyInstallCoordinator
import com.bellaria.app.installer.VentoyInstaller
import com.bellaria.app.usb.UsbDeviceItem
import com.bellaria.app.usb.UsbMassStorageHelper
import com.bellaria.app.util.BellariaFileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the operation that UsbOperationStore holds for the id it is started with, in the
 * foreground, and ends it in the store with its finishing text.
 */
class UsbOperationService : Service() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later starts can
     * still launch; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val meter = TransferMeter()
    /**
     * This is the stage the meter last measured; a new stage resets the meter so its speed
     * estimate does not mix in bytes from the previous stage.
     */
    private var meterStage: InstallStage? = null

    /**
     * Tells the store which device went away, by device name; running install and update
     * operations see this through their isConnected lambdas.
     */
    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            UsbOperationStore.detached(device.deviceName)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager().createNotificationChannel(
                NewerApiCalls.createNotificationChannel(
                    CHANNEL_ID, getString(R.string.operation_channel), NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Enters the foreground before anything else. After startForegroundService on API 26+, the
        // system expects startForeground promptly, even when the request turns out to be missing.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.progress_idle), null))
        // A missing intent or extra becomes id 0, which is then passed to claim like any other id.
        val id = intent?.getLongExtra(EXTRA_ID, 0L) ?: 0L
        val request = UsbOperationStore.claim(id)
        if (request == null) {
            // With no request there is nothing to run, so the service stops this start at once.
            stop(startId)
            return START_NOT_STICKY
        }
        scope.launch {
            run(id, request)
            // stop() runs on the main thread after run() returns, whether the operation succeeded,
            // failed or was refused.
            withContext(Dispatchers.Main) { stop(startId) }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(detachReceiver)
        // Cancelling the scope also cancels any operation still running when the service is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun run(id: Long, request: UsbRequest) {
        // Picks the failure text before any work starts, so the catch block can name the action
        // that failed.
        val failure = when (request.action) {
            UsbAction.PREPARE -> R.string.unexpected_error_with_reason
            UsbAction.INSTALL -> R.string.install_failed_with_reason
            UsbAction.UPDATE -> R.string.update_failed_with_reason
            UsbAction.INSPECT -> R.string.inspect_failed_with_reason
        }
        try {
            // The drive is looked up again by connection key at run time; if it was unplugged
            // since the request was queued, the operation ends as disconnected.
            val device = UsbMassStorageHelper.getMassStorageDevices(this)
                .firstOrNull { it.connectionKey == request.deviceKey }
            if (device == null) {
                UsbOperationStore.finish(id, StatusText(R.string.usb_disconnected), failed = true)
                return
            }
            when (request.action) {
                UsbAction.PREPARE -> prepare(id, request, device)
                UsbAction.INSTALL -> install(id, request, device)
                UsbAction.UPDATE -> update(id, device)
                UsbAction.INSPECT -> inspect(id, device)
            }
        } catch (error: Exception) {
            BellariaFileLogger.log(error)
            // An exception without a message is reported by its class name; for example, a bare
            // IOException() shows as "IOException".
            val reason = error.message ?: error.javaClass.simpleName
            UsbOperationStore.finish(id, StatusText(failure, listOf(reason)), failed = true)
        }
    }

    /**
     * Runs the checks that come before erasing: it reads the capacity, refuses a scheme or reserve
     * that cannot fit, and otherwise hands the store the capacity so it can ask the user to
     * confirm.
     */
    private fun prepare(id: Long, request: UsbRequest, device: UsbDeviceItem) {
        show(id, StatusText(R.string.install_preflight))
        val session = UsbMassStorageHelper.openBlockDevice(this, device)
        // The finally block closes the session even if reading the size throws. The capacity in
        // bytes is blocks times blockSize.
        val capacity = try {
            session.blockDevice.blocks * session.blockDevice.blockSize
        } finally {
            session.close()
        }
        // The largest reserve allowed depends on the sector count (capacity / SECTOR_SIZE) and on
        // whether GPT is used.
        val maxReserve = VentoyInstaller.maxReserveSectors(capacity / SECTOR_SIZE, request.scheme.useGpt)
        val refusal = when {
            // Choosing MBR on a drive that DriveInspector recommends GPT for is refused outright,
            // not just warned about.
            !request.scheme.useGpt && DriveInspector.isGptRecommended(capacity) ->
                StatusText(R.string.install_failed_with_reason, listOf(getString(R.string.inspect_note_gpt_recommended)))
            request.reserveSectors > maxReserve -> StatusText(
                R.string.reserved_space_too_large,
                listOf(Formatter.formatFileSize(this, maxReserve.coerceAtLeast(0L) * SECTOR_SIZE)),
            )
            else -> null
        }
        if (refusal != null) UsbOperationStore.finish(id, refusal, failed = true)
        else UsbOperationStore.awaitConfirmation(id, capacity)
    }

    private suspend fun install(id: Long, request: UsbRequest, device: UsbDeviceItem) {
        val scheme = if (request.scheme == PartitionScheme.GPT) {
            R.string.partition_scheme_gpt_short
        } else R.string.partition_scheme_mbr_short
        // The chosen scheme and reserve size are logged before any write, so the log file records
        // what was attempted.
        BellariaFileLogger.log(getString(R.string.partition_scheme_log, getString(scheme)))
        BellariaFileLogger.log(
            getString(R.string.reserved_space_log, Formatter.formatFileSize(this, request.reserveSectors * SECTOR_SIZE))
        )
        VentoyInstallCoordinator(this).install(
            device,
            request.scheme,
            request.reserveSectors,
            request.expectedCapacity,
            isConnected = { UsbOperationStore.isConnected(id) },
        ) { onProgress(id, it, R.string.progress_message, request.scheme == PartitionScheme.GPT) }
        // Success is recorded only after the coordinator returns; any exception from it reaches
        // run()'s catch block instead.
        UsbOperationStore.finish(id, StatusText(R.string.install_success_confirmed, listOf(device.displayName)))
    }

    private suspend fun update(id: Long, device: UsbDeviceItem) {
        val result = VentoyInstallCoordinator(this).update(
            device,
            isConnected = { UsbOperationStore.isConnected(id) },
        ) { onProgress(id, it, R.string.update_progress, false) }
        val unknown = getString(R.string.inspect_version_unknown)
        // Equal versions, including both unknown (null), count as "already current". For example,
        // 1.1.07 over 1.1.07 gives the repair message.
        val text = if (result.previousVersion == result.newVersion) {
            StatusText(R.string.update_already_current, listOf(result.newVersion ?: unknown))
        } else {
            StatusText(R.string.update_result_versions, listOf(result.previousVersion ?: unknown, result.newVersion ?: unknown))
        }
        UsbOperationStore.finish(id, text)
    }

    private fun inspect(id: Long, device: UsbDeviceItem) {
        show(id, StatusText(R.string.inspect_progress))
        // The bundled disk image is the reference the inspector compares the drive's Ventoy
        // against.
        val bundled = InstallerAssets.load(assets).ventoyDiskImg
        val session = UsbMassStorageHelper.openBlockDevice(this, device)
        val report = try {
            DriveInspector(session.blockDevice).inspect(bundled)
        } finally {
            session.close()
        }
        UsbOperationStore.finish(id, StatusText(R.string.inspect_done), report)
    }

    /**
     * Turns coordinator events into status text: logs become status lines, steps get a stage
     * label, a percentage and a transfer estimate, and failures are only logged.
     */
    private fun onProgress(id: Long, progress: InstallProgress, stepText: Int, gpt: Boolean) {
        when (progress) {
            is InstallProgress.Log -> {
                BellariaFileLogger.log(getString(progress.message.resource))
                show(id, StatusText(progress.message.resource))
            }
            is InstallProgress.Step -> {
                // Integer percent, with a zero total giving 0 instead of a division by zero. For
                // example, 3 of 8 gives 300 / 8 = 37.
                val percent = if (progress.total > 0) (progress.current * 100 / progress.total).toInt() else 0
                val stage = when (progress.stage) {
                    InstallStage.MBR -> if (gpt) R.string.progress_gpt else R.string.progress_mbr
                    InstallStage.CORE -> R.string.progress_core
                    InstallStage.PARTITION_1 -> R.string.progress_part1
                    InstallStage.VENTOY -> R.string.progress_ventoy
                    InstallStage.VERIFY -> R.string.progress_verify
                    InstallStage.UNKNOWN -> R.string.progress_unknown
                }
                if (meterStage != progress.stage) {
                    meter.reset()
                    meterStage = progress.stage
                }
                // The estimate is null until the meter can estimate; with no estimate the
                // notification shows no transfer line.
                val estimate = meter.onProgress(progress.current, progress.total)
                val transfer = estimate?.let {
                    val seconds = it.estimatedSecondsRemaining.toInt()
                    val left = if (seconds < 60) getString(R.string.transfer_eta_seconds, seconds)
                    else getString(R.string.transfer_eta_minutes, seconds / 60)
                    getString(R.string.operation_transfer, Formatter.formatFileSize(this, it.bytesPerSecond.toLong()), left)
                }
                show(
                    id,
                    StatusText(stepText, listOf(getString(stage), percent)),
                    InstallProgressPresenter.forStep(progress.stage, percent),
                    transfer,
                )
            }
            is InstallProgress.Failure -> BellariaFileLogger.log(progress.error)
        }
    }

    private fun show(
        id: Long,
        text: StatusText,
        presentation: InstallProgressPresentation? = null,
        transfer: String? = null,
    ) {
        UsbOperationStore.progress(id, text, presentation)
        val notification = notification(text.render(this), transfer, presentation?.overallPercent)
        notificationManager().notify(NOTIFICATION_ID, notification)
    }

    /**
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again. A null percent
     * leaves the progress bar off.
     */
    private fun notification(text: String, transfer: String?, percent: Int? = null): Notification {
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        builder.setSmallIcon(R.drawable.ic_stat_usb)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSubText(transfer)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (percent != null) builder.setProgress(100, percent, false)
        return builder.build()
    }

    private fun notificationManager(): NotificationManager =
        if (Build.VERSION.SDK_INT >= 23) {
            NewerApiCalls.getSystemService(this, NotificationManager::class.java)
                ?: error("No notification service")
        } else getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun stop(startId: Int) {
        // STOP_FOREGROUND_REMOVE, or true on older APIs, also removes the notification.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("DEPRECATION") stopForeground(true)
        // stopSelf(startId) stops the service only if no later start has arrived, so a newer
        // operation keeps it alive.
        stopSelf(startId)
    }

    companion object {
        private const val CHANNEL_ID = "operations"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_ID = "com.bellaria.app.extra.OPERATION_ID"

        fun start(context: Context, id: Long) {
            val intent = Intent(context, UsbOperationService::class.java).putExtra(EXTRA_ID, id)
            // On API 26+ a foreground service must be started with startForegroundService;
            // onStartCommand then calls startForeground.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
