package com.bellaria.app

import android.app.Application
import android.util.Log

import com.bellaria.app.util.BellariaFileLogger

class BellariaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The logger is set up first so that the crash handler below can write to it.
        BellariaFileLogger.init(this)
        // Log and persist uncaught crashes, then hand them on to the previous handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("Bellaria", "UncaughtException in thread ${thread.name}", error)
            BellariaFileLogger.log(error)
            // This is null when no handler was installed before, and the crash is then only
            // logged.
            defaultHandler?.uncaughtException(thread, error)
        }
    }
}
