package io.obnotro.player

import android.os.Looper
import android.util.Base64
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start (README): MainActivity launched under Robolectric through PlayerApp, as the
 * manifest declares. Prints what came up and writes a picture of the window to target/app-start.jpg.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val activity = startMain().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Application:      ${activity.application.javaClass.name}")
        println("WebView loaded:   ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Overlay text:     ${(activity.container.getChildAt(1) as TextView).text.toString().replace("\n", " | ")}")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val title = dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
        println("Dialog showing:   ${title ?: "none"}")
        val picture = File("target/app-start.jpg")
        val dataUrl = Screenshot(activity).captureSync() ?: error("the window could not be drawn")
        picture.writeBytes(Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT))
        println("Window picture:   ${picture.absolutePath}")
    }
}
