/*
 * Lists the kinds of work a USB operation request can carry.
 */
package com.bellaria.app.operation

enum class UsbAction { PREPARE, INSTALL, INSPECT, UPDATE }
