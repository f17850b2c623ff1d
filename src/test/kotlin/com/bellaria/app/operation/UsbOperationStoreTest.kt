/*
 * Drives UsbOperationStore directly through its lifecycle: reserve, authorize, claim,
 * awaitConfirmation, confirm, finish and detached. It checks that only one operation runs at a
 * time, that prepare becomes install with the confirmed capacity and the original reserve, and
 * that detach cancels a pending operation at once. A running one stays busy until finish and then
 * ends as failed.
 */
package com.bellaria.app.operation

import com.bellaria.app.InstallActionState
import com.bellaria.app.R
import com.bellaria.app.install.PartitionScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbOperationStoreTest {
    private val target = UsbTarget("key", "Drive", "/dev/bus/usb/001/002")

    private fun reserveAuthorized(action: UsbAction): Long {
        val id = UsbOperationStore.reserve(UsbRequest(action, target, PartitionScheme.GPT, 2048))!!
        // claim refuses an id until authorize has granted it.
        assertNull("claimed before permission", UsbOperationStore.claim(id))
        assertTrue(UsbOperationStore.authorize(id))
        return id
    }

    @Test
    fun confirmTurnsPrepareIntoInstallWithTheConfirmedCapacity() {
        val id = reserveAuthorized(UsbAction.PREPARE)
        // A second reserve is refused while the first operation is live.
        assertNull("a second operation while one runs", UsbOperationStore.reserve(UsbRequest(UsbAction.INSPECT, target)))
        assertEquals(UsbAction.PREPARE, UsbOperationStore.claim(id)!!.action)
        // The capacity recorded here reappears as the install's expectedCapacity.
        UsbOperationStore.awaitConfirmation(id, 1_000_000_000L)
        assertTrue(UsbOperationStore.state.value.awaitingConfirmation)
        assertTrue(UsbOperationStore.confirm(id))
        val install = UsbOperationStore.claim(id)!!
        assertEquals(UsbAction.INSTALL, install.action)
        assertEquals(1_000_000_000L, install.expectedCapacity)
        // The reserve sectors come from the original prepare request.
        assertEquals(2048L, install.reserveSectors)
        UsbOperationStore.finish(id, StatusText(R.string.install_success))
        assertEquals(InstallActionState.SUCCESS, UsbOperationStore.state.value.presentation.actionState)
    }

    @Test
    fun detachEndsPendingAndRunningOperations() {
        val pending = UsbOperationStore.reserve(UsbRequest(UsbAction.INSPECT, target))!!
        // Detach ends a pending operation at once, and a later authorize for it fails.
        UsbOperationStore.detached(target.deviceName)
        assertFalse(UsbOperationStore.state.value.busy)
        assertFalse(UsbOperationStore.authorize(pending))

        val running = reserveAuthorized(UsbAction.INSTALL)
        UsbOperationStore.claim(running)
        UsbOperationStore.detached(target.deviceName)
        assertTrue("running step keeps going until it sees the detach", UsbOperationStore.state.value.busy)
        assertFalse(UsbOperationStore.isConnected(running))
        // finish reports success, but the earlier detach overrides it with usb_disconnected and
        // FAILED.
        UsbOperationStore.finish(running, StatusText(R.string.install_success))
        val state = UsbOperationStore.state.value
        assertEquals(R.string.usb_disconnected, state.text.resource)
        assertEquals(InstallActionState.FAILED, state.presentation.actionState)
    }
}
