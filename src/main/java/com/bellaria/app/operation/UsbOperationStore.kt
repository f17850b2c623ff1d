/*
 * Coordinates the single USB operation: OperationGate enforces the id and the phase order, while a
 * StateFlow of UsbOperationState publishes the same operation to observers. A caller reserves with
 * a request, authorizes once permission is granted, claims to get the request to run, reports
 * progress, and ends with finish. An install can pause in awaitConfirmation; confirm then rewrites
 * the request and lets it be claimed again. Detaching the device marks the state disconnected and
 * cancels any operation that is not running.
 */
package com.bellaria.app.operation

import com.bellaria.app.InstallProgressPresentation
import com.bellaria.app.InstallProgressPresenter
import com.bellaria.app.R
import com.bellaria.app.inspect.DriveReport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UsbOperationStore {
    private val gate = OperationGate()
    /**
     * Written only inside synchronized methods; observers read it through the read-only state.
     */
    private val mutableState = MutableStateFlow(UsbOperationState())
    val state: StateFlow<UsbOperationState> = mutableState.asStateFlow()

    @Synchronized
    fun reserve(request: UsbRequest): Long? {
        return gate.reserve()?.also { id ->
            mutableState.value = UsbOperationState(
                id = id,
                request = request,
                busy = true,
                waitingPermission = true,
                text = StatusText(R.string.operation_waiting_permission)
            )
        }
    }

    @Synchronized
    fun claim(id: Long): UsbRequest? {
        // Authorize must clear waitingPermission first. After confirm the gate is RESERVED again,
        // so a second claim returns the rewritten INSTALL request.
        if (mutableState.value.waitingPermission || !gate.claim(id)) return null
        return mutableState.value.request
    }

    @Synchronized
    fun authorize(id: Long): Boolean {
        val current = mutableState.value
        // Rejects stale ids, finished operations, repeated authorization and detached devices.
        if (current.id != id || !current.busy || !current.waitingPermission ||
            current.disconnected
        ) return false
        mutableState.value = current.copy(waitingPermission = false)
        return true
    }

    @Synchronized
    fun progress(
        id: Long,
        text: StatusText,
        presentation: InstallProgressPresentation? = null
    ) {
        val current = mutableState.value
        // Updates from a stale or finished id are dropped. A null presentation keeps the current
        // one.
        if (current.id == id && current.busy) {
            mutableState.value = current.copy(
                text = text,
                presentation = presentation ?: current.presentation
            )
        }
    }

    @Synchronized
    fun awaitConfirmation(id: Long, capacity: Long) {
        // A detached device ends the operation as a failure instead of asking for confirmation;
        // release accepts any phase.
        if (mutableState.value.disconnected) {
            finish(id, StatusText(R.string.usb_disconnected), failed = true)
            return
        }
        // Only the RUNNING holder of id may enter confirmation; otherwise the state is left
        // untouched.
        if (!gate.awaitConfirmation(id)) return
        mutableState.value = mutableState.value.copy(
            awaitingConfirmation = true,
            capacity = capacity,
            text = StatusText(R.string.install_confirm_title)
        )
    }

    @Synchronized
    fun confirm(id: Long): Boolean {
        val current = mutableState.value
        if (current.id != id || current.disconnected || !gate.confirm(id)) return false
        // The next claim receives an INSTALL request that carries the capacity recorded by
        // awaitConfirmation as expectedCapacity.
        mutableState.value = current.copy(
            request = current.request?.copy(
                action = UsbAction.INSTALL,
                expectedCapacity = current.capacity
            ),
            awaitingConfirmation = false,
            text = StatusText(R.string.install_started)
        )
        return true
    }

    @Synchronized
    fun finish(
        id: Long,
        text: StatusText,
        report: DriveReport? = null,
        failed: Boolean = false
    ) {
        // Ids that no longer hold the gate are ignored, so a late second finish changes nothing.
        if (!gate.release(id)) return
        val current = mutableState.value
        mutableState.value = current.copy(
            busy = false,
            waitingPermission = false,
            awaitingConfirmation = false,
            report = if (current.disconnected) null else report,
            text = if (current.disconnected) {
                StatusText(R.string.usb_disconnected)
            } else text,
            presentation = if (failed || current.disconnected) {
                InstallProgressPresenter.failure(current.presentation)
            } else if (current.request?.action in listOf(UsbAction.INSTALL, UsbAction.UPDATE)) {
                InstallProgressPresenter.success()
            } else current.presentation
        )
    }

    @Synchronized
    fun cancelPending(
        id: Long,
        text: StatusText = StatusText(R.string.operation_cancelled)
    ) {
        // The gate refuses while RUNNING, so the state stays busy until the worker calls finish.
        if (!gate.cancelPending(id)) return
        val current = mutableState.value
        mutableState.value = current.copy(
            busy = false,
            waitingPermission = false,
            awaitingConfirmation = false,
            text = if (current.disconnected) {
                StatusText(R.string.usb_disconnected)
            } else text
        )
    }

    @Synchronized
    fun detached(deviceName: String) {
        val current = mutableState.value
        // Only a detach of the current request's device counts; other devices are ignored.
        if (current.request?.device?.deviceName != deviceName) return
        mutableState.value = current.copy(
            disconnected = true,
            report = null,
            text = if (current.busy) {
                current.text
            } else StatusText(R.string.usb_disconnected)
        )
        // This runs after the update, so cancelPending sees disconnected and shows the
        // disconnected text; a running operation is left for finish.
        cancelPending(current.id, StatusText(R.string.usb_disconnected))
    }

    /**
     * This read is not synchronized; it is true only while id is the busy current operation and
     * its device is still attached.
     */
    fun isConnected(id: Long): Boolean =
        state.value.let { it.id == id && it.busy && !it.disconnected }

    @Synchronized
    fun invalidateReport() {
        mutableState.value = mutableState.value.copy(report = null)
    }
}
