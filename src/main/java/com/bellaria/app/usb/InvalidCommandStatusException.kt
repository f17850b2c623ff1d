package com.bellaria.app.usb

import java.io.IOException

/**
 * A SCSI command whose status wrapper reports anything other than good status.
 */
internal class InvalidCommandStatusException(message: String) : IOException(message)
