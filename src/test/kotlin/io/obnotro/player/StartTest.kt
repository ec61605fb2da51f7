package io.obnotro.player

import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After fun reset() = AdminGestureDialog.resetForTest()

    @Test fun startLoadsTheBundleAndShowsTheVersion() {
        val activity = startMain().get()
        assertEquals(WebViewSetup.START_URL, shadowOf(activity.webView).lastLoadedUrl)
        val overlay = activity.container.getChildAt(1) as DiagnosticOverlay
        assertTrue(overlay.text.startsWith("v2.5.16 (20516)"))
        assertEquals("v2.5.16", activity.bridge.events("boot").single().getString("message"))
    }

    @Test fun konamiKeysOpenTheAdminDialogAndToggleAutostart() {
        val activity = startMain().get()
        konami(activity)
        assertTrue(AdminGestureDialog.isShowingForTest())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Autostart: AAN", neutral.text)
        neutral.performClick()
        assertFalse(AutostartPrefs.isEnabled(activity))
        assertEquals("Autostart: ALLEEN HANDMATIG", neutral.text)
        assertTrue(dialog.isShowing)
    }
}
