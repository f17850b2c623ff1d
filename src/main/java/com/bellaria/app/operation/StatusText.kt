/*
 * Holds a string resource id and its format arguments, and turns them into text only when render
 * is given a Context.
 */
package com.bellaria.app.operation

import android.content.Context

data class StatusText(
    val resource: Int,
    val args: List<Any> = emptyList()
) {
    fun render(context: Context): String =
        context.getString(resource, *args.toTypedArray())
}
