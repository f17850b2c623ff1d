package com.bellaria.app.installer

/** The Ventoy version found on the drive before the update, and the one written. */
data class VentoyUpdateResult(val previousVersion: String?, val newVersion: String?)
