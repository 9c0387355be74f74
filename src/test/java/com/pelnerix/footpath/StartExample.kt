package com.pelnerix.footpath

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelnerix.footpath.sync.TestStart
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The program's start here (`./start`): Robolectric, the Android host, launches the manifest's
 * launcher activity; this writes what the screen shows to a PNG and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
  @Test
  fun start() {
    val context = RuntimeEnvironment.getApplication()
    TestStart.playStore() // the host's Play Store, which the purchase screens reach
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()
    ShadowLooper.idleMainLooper()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val png = File("target/screen.png").absoluteFile
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: $png")
  }
}
