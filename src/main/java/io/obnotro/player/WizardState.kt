/*
 * Keeps one private boolean preference: isComplete reads false until markComplete sets it, and
 * nothing here clears it.
 */
package io.obnotro.player

import android.content.Context

object WizardState {
    private const val PREFS_NAME = "obnotro_wizard"
    private const val KEY_COMPLETE = "wizard_complete"

    fun isComplete(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_COMPLETE, false)

    fun markComplete(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_COMPLETE, true)
            .apply()
    }
}
