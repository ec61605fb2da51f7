/*
 * Shows the overlay-permission dialog through callbacks the activity supplies. A granted
 * permission resolves at once, while an earlier resolution, a dialog already up or a stored "don't
 * ask again" shows nothing. Otherwise the dialog offers settings, which leaves the prompt
 * unresolved, or a permanent refusal, or a skip. The skip button counts down once a second on the
 * main looper and resolves by itself at zero. Each shown dialog bumps the stored show count and is
 * handed back through onDialogCreated.
 */
package io.obnotro.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog

/**
 * Asks for the "display over other apps" permission, which the foreground watchdog and autostart
 * need. The user may open the settings, refuse for good, or skip for this activity instance; the
 * skip is taken by itself when its countdown runs out.
 */
object OverlayPermissionGate {

    /**
     * The dialog closes itself about 30 seconds after showing: 30 ticks, one per second, bring 30
     * down to 0.
     */
    private const val COUNTDOWN_SECONDS = 30

    fun maybePrompt(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
        isDialogShowing: () -> Boolean,
        hasResolvedThisInstance: () -> Boolean,
        onDialogCreated: (AlertDialog) -> Unit,
        onResolved: () -> Unit,
    ) {
        if (Settings.canDrawOverlays(activity)) {
            onResolved()
            return
        }
        if (hasResolvedThisInstance() || isDialogShowing() || OverlayPermissionState.isSkipped(activity)) return

        val handler = Handler(Looper.getMainLooper())
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.overlay_permission_title)
            .setMessage(R.string.overlay_permission_message)
            .setPositiveButton(R.string.overlay_open_settings) { _, _ ->
                // The activity prompts again when the settings screen returns.
                launcher.launch(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")),
                )
            }
            .setNegativeButton(R.string.overlay_dont_ask_again) { _, _ ->
                OverlayPermissionState.markSkipped(activity)
                onResolved()
            }
            .setNeutralButton(activity.getString(R.string.overlay_skip_countdown, COUNTDOWN_SECONDS)) { _, _ ->
                onResolved()
            }
            .setCancelable(false)
            .create()

        var secondsLeft = COUNTDOWN_SECONDS
        val tick = object : Runnable {
            override fun run() {
                secondsLeft--
                if (secondsLeft <= 0) {
                    dialog.dismiss()
                    onResolved()
                    return
                }
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.text =
                    activity.getString(R.string.overlay_skip_countdown, secondsLeft)
                handler.postDelayed(this, 1_000L)
            }
        }
        // Any dismissal, a button press included, stops the countdown, so a closed dialog can't
        // resolve a second time through the timer.
        dialog.setOnDismissListener { handler.removeCallbacks(tick) }
        dialog.show()
        handler.postDelayed(tick, 1_000L)
        OverlayPermissionState.recordShown(activity)
        onDialogCreated(dialog)
    }
}
