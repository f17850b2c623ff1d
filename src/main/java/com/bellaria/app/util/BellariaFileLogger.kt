/*
 * Keeps a single size-capped log file under filesDir. Logging does nothing until init() has set
 * the file, and runCatching swallows write errors so logging never throws to its caller. readTail
 * locates the file from the context on its own, so it works even when init() was never called.
 */
package com.bellaria.app.util

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends timestamped lines to a log file in the app's own storage. Past MAX_BYTES the file is
 * cut to its newer half.
 */
object BellariaFileLogger {
    private const val FILE_NAME = "bellaria.log"
    private const val MAX_BYTES = 256 * 1024
    private const val TAIL_BYTES = 32 * 1024
    private var file: File? = null

    @Synchronized
    fun init(context: Context) {
        file = logFile(context)
    }

    /**
     * Logs the full stack trace as one message; trimEnd drops the trailing newline so the log line
     * ends cleanly.
     */
    fun log(error: Throwable) {
        val trace = StringWriter()
        error.printStackTrace(PrintWriter(trace))
        log(trace.toString().trimEnd())
    }

    @Synchronized
    fun log(message: String) {
        val target = file ?: return
        runCatching {
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            target.appendText("$stamp $message\n")
            // Once the file passes 256 KiB, only its last 128 KiB (MAX_BYTES / 2) is kept.
            if (target.length() > MAX_BYTES) {
                val bytes = target.readBytes()
                target.writeBytes(bytes.copyOfRange(bytes.size - MAX_BYTES / 2, bytes.size))
            }
        }
    }

    @Synchronized
    fun readTail(context: Context): String {
        val target = logFile(context)
        if (!target.exists()) return ""
        val bytes = target.readBytes()
        // Returns at most the last 32 KiB, or the whole file if it is smaller. A missing file
        // gives an empty string.
        return bytes.copyOfRange(maxOf(0, bytes.size - TAIL_BYTES), bytes.size).decodeToString()
    }

    private fun logFile(context: Context) = File(context.filesDir, FILE_NAME)
}
