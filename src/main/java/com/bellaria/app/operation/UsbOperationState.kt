/*
 * Holds a snapshot of the single current USB operation as published by UsbOperationStore. The
 * defaults describe the idle state: id 0, no request and no report. disconnected stays set until
 * the next reservation replaces the whole state.
 */
package com.bellaria.app.operation

import com.bellaria.app.InstallProgressPresentation
import com.bellaria.app.InstallProgressPresenter
import com.bellaria.app.R
import com.bellaria.app.inspect.DriveReport

data class UsbOperationState(
    val id: Long = 0,
    val request: UsbRequest? = null,
    val busy: Boolean = false,
    val waitingPermission: Boolean = false,
    val awaitingConfirmation: Boolean = false,
    val disconnected: Boolean = false,
    val capacity: Long? = null,
    val report: DriveReport? = null,
    val text: StatusText = StatusText(R.string.progress_idle),
    val presentation: InstallProgressPresentation = InstallProgressPresenter.idle()
)
