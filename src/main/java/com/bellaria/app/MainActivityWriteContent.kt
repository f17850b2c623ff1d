/*
 * Writes a string into a document URI, replacing what was there.
 */
package com.bellaria.app

import android.net.Uri

fun MainActivity.writeContent(uri: Uri, content: String) {
    // Mode "wt" truncates existing content; a null stream becomes an IllegalStateException.
    val stream = contentResolver.openOutputStream(uri, "wt")
        ?: error("Document could not be opened")
    stream.bufferedWriter().use { writer ->
        writer.write(content)
    }
}
