/*
 * Runs at most one operation at a time: reserve hands out a new id only while no id is active, and
 * every later call must present that id in the expected phase. The phase moves from RESERVED to
 * RUNNING, then to CONFIRMATION, then back to RESERVED, so a confirmed id can be claimed again.
 */
package com.bellaria.app.operation

class OperationGate {
    private enum class Phase { RESERVED, RUNNING, CONFIRMATION }

    private var activeId: Long? = null
    private var nextId = 0L
    private var phase = Phase.RESERVED

    @Synchronized
    fun reserve(): Long? {
        if (activeId != null) return null
        nextId += 1
        activeId = nextId
        phase = Phase.RESERVED
        return nextId
    }

    @Synchronized
    fun claim(id: Long): Boolean {
        if (activeId != id || phase != Phase.RESERVED) return false
        phase = Phase.RUNNING
        return true
    }

    @Synchronized
    fun awaitConfirmation(id: Long): Boolean {
        if (activeId != id || phase != Phase.RUNNING) return false
        phase = Phase.CONFIRMATION
        return true
    }

    @Synchronized
    fun confirm(id: Long): Boolean {
        if (activeId != id || phase != Phase.CONFIRMATION) return false
        phase = Phase.RESERVED
        return true
    }

    @Synchronized
    fun release(id: Long): Boolean {
        if (activeId != id) return false
        activeId = null
        return true
    }

    @Synchronized
    fun cancelPending(id: Long): Boolean {
        // A RUNNING operation cannot be cancelled here; only release frees the slot in that phase.
        if (activeId != id || phase == Phase.RUNNING) return false
        activeId = null
        return true
    }
}
