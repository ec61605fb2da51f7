/*
 * Robolectric tests that drive the bridge's device commands from a started MainActivity and check
 * their effect on the window. They check the screenshot's JPEG size, the brightness and
 * keep-screen-on flag for screen power, and the container's rotation and swapped size for
 * orientation. The orientation test also checks that the choice survives a restart and that an
 * unknown value leaves it unchanged and is logged.
 */
package io.obnotro.player

import android.util.Base64
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DeviceControlsTest {

    /**
     * Native graphics makes the drawing produce real pixels that ImageIO can decode.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun screenshotIsAJpegOfTheWindow() {
        val activity = startMain().get()
        val url = activity.bridge.requestScreenshot()
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        val image = ImageIO.read(ByteArrayInputStream(Base64.decode(url.substringAfter(','), Base64.DEFAULT)))
        val decor = activity.window.decorView
        assertEquals(decor.width to decor.height, image.width to image.height)
    }

    @Test fun screenPowerDimsAndRestoresTheWindow() {
        val activity = startMain().get()
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        activity.bridge.setScreenPower(false)
        idleMain()
        assertEquals(0f, activity.window.attributes.screenBrightness)
        assertEquals(0, activity.window.attributes.flags and keepOn)
        activity.bridge.setScreenPower(true)
        idleMain()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(keepOn, activity.window.attributes.flags and keepOn)
    }

    private fun assertPortrait(container: View) {
        val screen = container.parent as View
        assertEquals(90f, container.rotation)
        // For a parent 480 wide and 800 high, the turned container must be 800 wide and 480 high.
        assertEquals(screen.height to screen.width, container.width to container.height)
    }

    @Test fun orientationTurnsTheContainerAndIsKept() {
        val activity = startMain().get()
        activity.bridge.setOrientation("portrait")
        idleMain(Duration.ofSeconds(1))
        assertPortrait(activity.container)

        val restarted = startMain().get()
        idleMain(Duration.ofSeconds(1))
        assertPortrait(restarted.container)

        // An unknown value must leave the earlier portrait in place and produce one "orientation"
        // event naming it.
        restarted.bridge.setOrientation("sideways")
        idleMain(Duration.ofSeconds(1))
        assertPortrait(restarted.container)
        val failure = restarted.bridge.events("orientation").single().getJSONObject("detail")
        assertEquals("sideways", failure.getString("orientation"))
    }
}
