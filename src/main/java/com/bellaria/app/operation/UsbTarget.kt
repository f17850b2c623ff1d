/*
 * Identifies a USB drive by connection key, display name and device name.
 */
package com.bellaria.app.operation

data class UsbTarget(val connectionKey: String, val displayName: String, val deviceName: String)
