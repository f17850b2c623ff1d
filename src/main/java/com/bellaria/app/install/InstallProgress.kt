/*
 * Events an install reports: a log message, a stage's byte progress, or a failure.
 */
package com.bellaria.app.install

sealed class InstallProgress {
    data class Log(val message: InstallMessage) : InstallProgress()
    data class Step(val stage: InstallStage, val current: Long, val total: Long) : InstallProgress()
    data class Failure(val error: Throwable) : InstallProgress()
}
