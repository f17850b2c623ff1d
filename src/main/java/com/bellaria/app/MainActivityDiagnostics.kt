/*
 * Builds diagnostics text from a header, an optional one-line drive summary, and the tail of the
 * file log read through BellariaFileLogger.
 */
package com.bellaria.app

import com.bellaria.app.inspect.DriveReport
import com.bellaria.app.util.BellariaFileLogger

fun MainActivity.diagnosticsContent(header: String, report: DriveReport?): String = buildString {
    appendLine(header).appendLine()
    // Without a report, the header and blank line are followed directly by the log tail.
    if (report != null) {
        append("Capacity: ")
        append(report.capacityBytes)
        append("; Ventoy: ")
        append(report.ventoyVersion)
        append("; layout: ")
        appendLine(report.partitionStyle)
        appendLine()
    }
    append(BellariaFileLogger.readTail(applicationContext))
}
