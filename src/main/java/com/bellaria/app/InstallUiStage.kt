/*
 * The five stages on the install screen, in order; ordinal sets each stage's percentage share.
 */
package com.bellaria.app

enum class InstallUiStage {
    BOOT_RECORD,
    CORE_IMAGE,
    DATA_PARTITION,
    VENTOY_EFI,
    FINAL_CHECKS
}
