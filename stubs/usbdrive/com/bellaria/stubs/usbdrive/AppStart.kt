/*
 * The app's start here, where Robolectric stands in for the phone: attaches the stand-in drive
 * backed by the disk image that -Dbellaria.image names (a sparse 8 GiB file is made if missing),
 * starts MainActivity, picks the drive and writes a screenshot to -Dbellaria.screenshot.
 * Run by the README's start command; surefire's default run leaves it out (not a *Test class).
 */
package com.bellaria.stubs.usbdrive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Spinner
import com.bellaria.app.MainActivity
import com.bellaria.app.R
import java.io.File
import java.io.RandomAccessFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val image = File(System.getProperty("bellaria.image") ?: "drive.img")
        if (!image.exists()) RandomAccessFile(image, "rw").use { it.setLength(8L shl 30) }
        ImageUsbDrive.attach(RuntimeEnvironment.getApplication(), image)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Spinner>(R.id.spinner_usb)!!.setSelection(1, false)
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val screenshot = File(System.getProperty("bellaria.screenshot") ?: "screen.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the main screen written to ${screenshot.absolutePath}")
    }
}
