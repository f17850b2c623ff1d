/*
 * Forwards every emitted UsbOperationState to the activity's renderOperation, so collecting the
 * operation flow drives the UI.
 */
package com.bellaria.app

import com.bellaria.app.operation.UsbOperationState

import kotlinx.coroutines.flow.FlowCollector

class MainActivityOnStartCollector(private val activity: MainActivity) : FlowCollector<UsbOperationState> {
    override suspend fun emit(value: UsbOperationState) {
        activity.renderOperation(value)
    }
}
