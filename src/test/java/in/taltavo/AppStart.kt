package `in`.taltavo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts MainActivity as the launcher does on Robolectric's screen (or the one that -Dqualifiers
 * names), prints its layout and looked-up views and draws its window into target/start.png.
 * Not part of the test run: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // -Dqualifiers, when set, picks the simulated screen before the activity is built;
        // otherwise Robolectric's default screen is used.
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs what the stubs posted to the main looper first.
        shadowOf(Looper.getMainLooper()).idle()
        println("layout: " + activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
        for (id in listOf(R.id.adViewContainer, R.id.inputText, R.id.spaceView, R.id.micButton, R.id.optionsLayout)) {
            val view = activity.findViewById<View>(id)
            val visibility = mapOf(View.VISIBLE to "visible", View.INVISIBLE to "invisible", View.GONE to "gone")
            println(activity.resources.getResourceEntryName(id) + ": " + visibility[view.visibility] +
                    ((view as? TextView)?.let { ", text \"${it.text}\"" } ?: ""))
        }
        val decorView = activity.window.decorView
        // Relies on setup having laid the window out; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must exist or FileOutputStream
        // throws.
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window drawn into target/start.png")
    }
}
