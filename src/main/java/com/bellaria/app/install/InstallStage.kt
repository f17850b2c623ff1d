package com.bellaria.app.install

/**
 * Install stages in the order the installer runs them; UNKNOWN stands for a step name the app
 * does not know.
 */
enum class InstallStage {
    MBR,
    CORE,
    PARTITION_1,
    VENTOY,
    VERIFY,
    UNKNOWN;

    companion object {
        fun fromInstallerStep(step: String): InstallStage =
            entries.firstOrNull { it != UNKNOWN && it.name == step } ?: UNKNOWN
    }
}
