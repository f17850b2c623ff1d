/*
 * Drives a Ventoy install or update on a USB drive and turns each phase into InstallProgress
 * events for the caller. Both methods follow the same path: log the start, load the bundled
 * assets, and report Secure Boot support. They then open a block-device session, wrap it in a
 * ConnectedBlockDevice driven by isConnected, and run the installer or updater, mapping its step
 * callbacks to InstallStage steps. Each session is synced and then closed in nested finally
 * blocks, even on failure. Any Exception is reported as Failure and then rethrown, so the caller
 * gets both the event and the exception.
 */
package com.bellaria.app.install

import android.content.Context
import com.bellaria.app.installer.VentoyInstaller
import com.bellaria.app.installer.VentoyUpdateResult
import com.bellaria.app.installer.VentoyUpdater
import com.bellaria.app.usb.ConnectedBlockDevice
import com.bellaria.app.usb.UsbDeviceItem
import com.bellaria.app.usb.UsbMassStorageHelper
import java.io.IOException

/**
 * Installs or updates Ventoy on a USB drive, reporting progress and failures
 * through the given callback.
 */
class VentoyInstallCoordinator(private val context: Context) {
    suspend fun install(
        device: UsbDeviceItem,
        partitionScheme: PartitionScheme,
        reserveSectors: Long = 0L,
        expectedCapacity: Long? = null,
        isConnected: () -> Boolean = { true },
        onProgress: (InstallProgress) -> Unit,
    ) {
        onProgress(InstallProgress.Log(InstallMessage.Starting))
        try {
            val assets = InstallerAssets.load(context.assets)
            if (assets.secureBootSupport.supported) {
                onProgress(InstallProgress.Log(InstallMessage.SecureBootVerified))
            } else {
                onProgress(InstallProgress.Log(InstallMessage.SecureBootUnavailable))
            }
            val session = UsbMassStorageHelper.openBlockDevice(context, device)
            try {
                try {
                    val block = ConnectedBlockDevice(session.blockDevice, isConnected)
                    // The capacity seen at confirmation is compared with blocks × blockSize before
                    // any installer write runs, so a mismatch aborts with nothing written.
                    if (expectedCapacity != null && block.blocks * block.blockSize != expectedCapacity) {
                        throw IOException("Drive capacity changed after confirmation")
                    }
                    VentoyInstaller(block).install(
                        bootImg = assets.bootImg,
                        coreImg = assets.coreImg,
                        ventoyDiskImg = assets.ventoyDiskImg,
                        useGpt = partitionScheme.useGpt,
                        reserveSectors = reserveSectors,
                    ) { step, current, total ->
                        onProgress(
                            InstallProgress.Step(
                                InstallStage.fromInstallerStep(step),
                                current,
                                total,
                            )
                        )
                    }
                    // VERIFY is reported as 0/1 while the session is still open. It becomes 1/1
                    // only after the sync and close succeed, so this stage spans flushing and
                    // releasing the drive.
                    onProgress(InstallProgress.Step(InstallStage.VERIFY, 0L, 1L))
                } finally {
                    session.syncBeforeClose()
                }
            } finally {
                session.close()
            }
            onProgress(InstallProgress.Step(InstallStage.VERIFY, 1L, 1L))
            // These logs are reached only if sync and close did not throw, so success is never
            // reported for a drive that failed to flush.
            onProgress(InstallProgress.Log(InstallMessage.WriteProtectTip))
            onProgress(InstallProgress.Log(InstallMessage.Success))
        } catch (t: Exception) {
            // This also covers failures from asset loading, opening the session, the capacity
            // check, sync and close.
            onProgress(InstallProgress.Failure(t))
            throw t
        }
    }

    /**
     * Unlike install, update takes no partition scheme, reserve or expected capacity, and passes
     * the updater's result back to the caller.
     */
    suspend fun update(
        device: UsbDeviceItem,
        isConnected: () -> Boolean = { true },
        onProgress: (InstallProgress) -> Unit,
    ): VentoyUpdateResult {
        onProgress(InstallProgress.Log(InstallMessage.UpdateStarting))
        try {
            val assets = InstallerAssets.load(context.assets)
            if (assets.secureBootSupport.supported) {
                onProgress(InstallProgress.Log(InstallMessage.SecureBootVerified))
            } else {
                onProgress(InstallProgress.Log(InstallMessage.SecureBootUnavailable))
            }
            val session = UsbMassStorageHelper.openBlockDevice(context, device)
            // The updater's result is produced inside the nested try expressions, so it is only
            // returned once the sync and close have both completed.
            val result = try {
                try {
                    val block = ConnectedBlockDevice(session.blockDevice, isConnected)
                    val result = VentoyUpdater(block).update(
                        bootImg = assets.bootImg,
                        coreImg = assets.coreImg,
                        ventoyDiskImg = assets.ventoyDiskImg,
                    ) { step, current, total ->
                        onProgress(
                            InstallProgress.Step(
                                InstallStage.fromInstallerStep(step),
                                current,
                                total,
                            )
                        )
                    }
                    onProgress(InstallProgress.Step(InstallStage.VERIFY, 0L, 1L))
                    result
                } finally {
                    session.syncBeforeClose()
                }
            } finally {
                session.close()
            }
            onProgress(InstallProgress.Step(InstallStage.VERIFY, 1L, 1L))
            onProgress(InstallProgress.Log(InstallMessage.UpdateSuccess))
            return result
        } catch (t: Exception) {
            onProgress(InstallProgress.Failure(t))
            throw t
        }
    }
}
