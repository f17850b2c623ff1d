package com.bellaria.app.install

import com.bellaria.app.R

/** Each message is shown and logged as its string resource. */
enum class InstallMessage(val resource: Int) {
    Starting(R.string.install_started),
    UpdateStarting(R.string.update_starting),
    SecureBootVerified(R.string.secure_boot_log),
    SecureBootUnavailable(R.string.secure_boot_limited_log),
    WriteProtectTip(R.string.write_protect_tip),
    Success(R.string.install_success),
    UpdateSuccess(R.string.update_success_log),
}
