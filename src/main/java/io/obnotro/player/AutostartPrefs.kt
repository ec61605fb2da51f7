/*
 * Stores the autostart on/off switch in its own private preferences file.
 * `AutoStartLauncher.attempt` reads it, and `setEnabled` writes it asynchronously with `apply`.
 */
package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences

object AutostartPrefs {

    private const val PREFS_NAME = "obnotro_autostart_prefs"
    private const val KEY_ENABLED = "enabled"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True when autostart is on. Default ON. */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
