package io.obnotro.player

import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayPermissionTest {

    private fun prompt() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun promptShowsAndItsSkipCountdownClosesIt() {
        val controller = startMain()
        val dialog = prompt()
        assertTrue(dialog.isShowing)
        assertEquals(
            controller.get().getString(R.string.overlay_permission_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString(),
        )
        assertEquals("Skip (30)", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        idleMain(Duration.ofSeconds(10))
        assertTrue(dialog.isShowing)
        assertNotEquals("Skip (30)", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        idleMain(Duration.ofSeconds(21))
        assertFalse(dialog.isShowing)
        // Skipped for this instance: a resume does not ask again.
        controller.pause().resume()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test fun dontAskAgainStopsLaterPrompts() {
        val controller = startMain()
        val dialog = prompt()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertFalse(dialog.isShowing)
        controller.pause().resume()
        val restarted = startMain().get()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        val diagnostic = JSONObject(restarted.bridge.getSoftKioskDiagnostic())
        assertTrue(diagnostic.getBoolean("overlaySkipped"))
        assertEquals(1, diagnostic.getInt("overlayShowCount"))
    }

    @Test fun openSettingsAsksForTheOverlayPermission() {
        val activity = startMain().get()
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)
    }

    @Test fun noPromptWhenOverlaysAreAllowed() {
        ShadowSettings.setCanDrawOverlays(true)
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
