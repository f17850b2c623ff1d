/*
 * Overall outcome of an install: idle, flashing, verifying, then success or failure.
 */
package com.bellaria.app

enum class InstallActionState {
    IDLE,
    FLASHING,
    VERIFYING,
    SUCCESS,
    FAILED
}
