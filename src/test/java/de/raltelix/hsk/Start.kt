/*
 * Renders the app once from end to end. It resets shared state, launches MainActivity through the
 * package's launcher intent and sends the online broadcast. It then runs the main looper until the
 * news and catalog progress bars are no longer visible, draws the window's decor view into an ARGB
 * bitmap and saves that bitmap as a PNG.
 */
package de.raltelix.hsk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=Start`. Starts the backend
 * stand-in, launches MainActivity by its launcher intent, brings the device online, idles until the
 * sync is done, prints the app's log and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        TestSupport.reset()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestSupport.connectivity(true)
        // The 60 second limit is three times idleUntil's default, which leaves room for the whole
        // first sync. GONE and INVISIBLE both count as done.
        TestSupport.idleUntil(60000) {
            activity.findViewById<View>(R.id.newsProgressBar).visibility != View.VISIBLE &&
                activity.findViewById<View>(R.id.catalogProgressBar).visibility != View.VISIBLE
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. The relative path resolves against
        // the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
    }
}
