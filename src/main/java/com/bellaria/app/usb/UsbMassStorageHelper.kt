package com.bellaria.app.usb

fun <T> closeOnFailure(
    close: () -> Unit,
    operation: () -> T
): T {
    return try {
        operation()
    } catch (error: Exception) {
        // Close failures become suppressed; the operation's error is rethrown.
        try { close() } catch (closeError: Exception) {
            if (closeError !== error) error.addSuppressed(closeError)
        }
        throw error
    }
}
