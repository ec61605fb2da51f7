/*
 * Keeps two values in the "obnotro_overlay_permission" preferences: a show counter and a "don't
 * ask again" flag that nothing here resets.
 */
package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences

/** How often the overlay-permission prompt was shown, and whether the user chose "don't ask again". */
object OverlayPermissionState {

    private const val PREFS_NAME = "obnotro_overlay_permission"
    private const val KEY_SHOW_COUNT = "show_count"
    private const val KEY_SKIPPED = "skipped"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun showCount(context: Context): Int = prefs(context).getInt(KEY_SHOW_COUNT, 0)

    fun isSkipped(context: Context): Boolean = prefs(context).getBoolean(KEY_SKIPPED, false)

    fun recordShown(context: Context) {
        // Starts from 0 when nothing is stored, so the first show stores 1.
        prefs(context).edit().putInt(KEY_SHOW_COUNT, showCount(context) + 1).apply()
    }

    fun markSkipped(context: Context) {
        // apply() writes in the background, but isSkipped sees the new value at once through the
        // in-memory preferences.
        prefs(context).edit().putBoolean(KEY_SKIPPED, true).apply()
    }
}
