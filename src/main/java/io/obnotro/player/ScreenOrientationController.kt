package io.obnotro.player

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout

/**
 * Software rotation for screens that can't turn: rotates the content view about its centre and,
 * for portrait, swaps its width and height so it fills the turned screen. The choice is kept in
 * SharedPreferences and applied again on the next start.
 */
object ScreenOrientationController {

    private const val PREFS_NAME = "obnotro_orientation"
    private const val KEY = "orientation"

    /** Throws IllegalArgumentException for an unknown [orientation], changing nothing. */
    fun apply(activity: Activity, target: View, orientation: String) {
        rotate(target, degreesOf(orientation))
        prefs(activity).edit().putString(KEY, orientation).apply()
    }

    /** Applies the saved orientation; does nothing when none is saved. */
    fun applyPersisted(activity: Activity, target: View) {
        val saved = prefs(activity).getString(KEY, null) ?: return
        rotate(target, degreesOf(saved))
    }

    private fun degreesOf(orientation: String): Int = when (orientation) {
        "landscape" -> 0
        "portrait" -> 90
        "reverse_landscape" -> 180
        "reverse_portrait" -> 270
        else -> throw IllegalArgumentException("unknown orientation: $orientation")
    }

    private fun rotate(target: View, degrees: Int) {
        target.rotation = degrees.toFloat()
        val parent = target.parent as? View ?: return
        // The parent's size is known only after layout.
        parent.doOnLayout {
            val turned = degrees % 180 != 0
            target.layoutParams = target.layoutParams.apply {
                width = if (turned) it.height else ViewGroup.LayoutParams.MATCH_PARENT
                height = if (turned) it.width else ViewGroup.LayoutParams.MATCH_PARENT
                // Centred in the parent, so the rotation about its own centre turns the screen.
                (this as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
            }
        }
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
