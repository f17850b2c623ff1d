package com.bellaria.app.usb

import java.io.IOException

/**
 * File-private, so no other file can throw or catch it by type.
 */
private class InvalidCommandStatusException(message: String) : IOException(message)
