/*
 * Shows at most one admin dialog at a time. The dialog displays the repository's verbose device
 * state and offers an autostart toggle, a kiosk unlock and a close button. The shared current
 * field tracks the open dialog, the dismiss listener clears it, and the test helpers read or reset
 * it.
 */
package io.obnotro.player

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object AdminGestureDialog {
    private var current: AlertDialog? = null

    internal var showCountForTest: Int = 0

    fun show(activity: Activity, repo: DeviceInfoRepository) {
        // A second call while the dialog is open returns before counting, so showCountForTest
        // counts only dialogs actually built.
        if (current?.isShowing == true) return
        showCountForTest++

        val pad = activity.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        val tv = TextView(activity).apply {
            textSize = 24f
            gravity = Gravity.START
            setPadding(pad, pad, pad, pad)
            // The text is a snapshot taken when the dialog opens and does not update if the state
            // changes later.
            text = repo.state.value.formatVerbose()
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Developer settings")
            .setView(tv)
            .setNeutralButton(autostartLabel(activity)) { _, _ -> }
            .setNegativeButton("Kiosk ontgrendelen") { _, _ ->
                KioskController.unlock(activity)
            }
            .setPositiveButton("Close") { d, _ -> d.dismiss() }
            .setOnDismissListener { current = null }
            .setCancelable(true)
            .show()
        current = dialog

        // Replace the neutral button's listener so the dialog stays open while toggling.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            val nowOn = !AutostartPrefs.isEnabled(activity)
            AutostartPrefs.setEnabled(activity, nowOn)
            val label = if (nowOn) "Autostart: AAN" else "Autostart: ALLEEN HANDMATIG"
            Toast.makeText(activity, label, Toast.LENGTH_SHORT).show()
            current?.getButton(AlertDialog.BUTTON_NEUTRAL)?.text = label
        }
    }

    private fun autostartLabel(context: Context): String {
        return if (AutostartPrefs.isEnabled(context)) "Autostart: AAN"
        else "Autostart: ALLEEN HANDMATIG"
    }

    internal fun isShowingForTest(): Boolean = current?.isShowing == true

    internal fun resetForTest() {
        current?.dismiss()
        current = null
        showCountForTest = 0
    }
}
