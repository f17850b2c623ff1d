/*
 * Lets MainActivity check Secure Boot support in the bundled installer assets.
 */
package com.bellaria.app

import com.bellaria.app.install.InstallerAssets

fun MainActivity.inspectSecureBoot(): InstallerAssets.SecureBootSupport {
    return InstallerAssets.inspectSecureBootSupport(assets)
}
