/*
 * Reads the bundled boot image, core image and Ventoy disk image from the app's assets and tells
 * whether the disk image carries Secure Boot files. load reads all three and derives support from
 * the disk image it already holds. inspectSecureBootSupport reads only the disk image, for the
 * check alone.
 */
package com.bellaria.app.install

import android.content.res.AssetManager
import com.bellaria.app.inspect.ByteArraySectorSource
import com.bellaria.app.inspect.Fat16Volume

/** The boot images bundled in the app's assets. */
class InstallerAssets(
    val bootImg: ByteArray,
    val coreImg: ByteArray,
    val ventoyDiskImg: ByteArray,
    val secureBootSupport: SecureBootSupport,
) {
    /** supported is true when the EFI image holds the shim, GRUB and MokManager boot files. */
    data class SecureBootSupport(val supported: Boolean)

    companion object {
        private const val DIR = "ventoy"
        /**
         * All three files must be found under EFI/BOOT in the image's FAT16 volume for support to
         * be true.
         */
        private val SECURE_BOOT_FILES = listOf("BOOTX64.EFI", "GRUBX64.EFI", "MMX64.EFI")

        fun load(assets: AssetManager): InstallerAssets {
            val ventoyDiskImg = assets.read("ventoy.disk.img")
            return InstallerAssets(
                bootImg = assets.read("boot.img"),
                coreImg = assets.read("core.img"),
                ventoyDiskImg = ventoyDiskImg,
                secureBootSupport = secureBootSupport(ventoyDiskImg),
            )
        }

        fun inspectSecureBootSupport(assets: AssetManager): SecureBootSupport =
            secureBootSupport(assets.read("ventoy.disk.img"))

        private fun secureBootSupport(ventoyDiskImg: ByteArray): SecureBootSupport {
            // An image that does not open as a FAT16 volume counts as unsupported instead of
            // raising an error.
            val volume = Fat16Volume.open(ByteArraySectorSource(ventoyDiskImg))
            return SecureBootSupport(
                volume != null && SECURE_BOOT_FILES.all { volume.readFile(listOf("EFI", "BOOT", it)) != null }
            )
        }

        /**
         * Each asset is read fully into memory from the ventoy asset folder, and a missing asset
         * makes open throw.
         */
        private fun AssetManager.read(name: String): ByteArray =
            open("$DIR/$name").use { it.readBytes() }
    }
}
