/*
 * Display state of one stage in the install progress list.
 */
package com.bellaria.app

enum class InstallUiStageState {
    PENDING,
    ACTIVE,
    COMPLETE,
    FAILED
}
