/*
 * Keeps a rolling history of autostart attempts as one JSON array string in private shared
 * preferences, newest last. `record` appends an entry, trims to the last CAP, and writes it back.
 * `read` returns the raw JSON text, and `clear` resets it to an empty array.
 */
package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object AutostartLog {

    private const val PREFS_NAME = "obnotro_autostart_log"
    private const val KEY = "events"
    private const val CAP = 50

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun record(context: Context, trigger: String, launched: Boolean, skipReason: String) {
        val existing = try {
            // If the stored text is not a valid JSON array, the history starts over instead of
            // `record` throwing.
            JSONArray(prefs(context).getString(KEY, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        val entry = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("trigger", trigger)
            .put("launched", launched)
            .put("skip_reason", skipReason)
        existing.put(entry)

        // Cap to last CAP entries
        val trimmed = JSONArray()
        // With 51 entries the loop runs from 1 to 50, dropping only the oldest.
        for (i in maxOf(0, existing.length() - CAP) until existing.length()) {
            trimmed.put(existing.get(i))
        }
        prefs(context).edit().putString(KEY, trimmed.toString()).apply()
    }

    fun read(context: Context): String =
        prefs(context).getString(KEY, "[]") ?: "[]"

    fun clear(context: Context) {
        prefs(context).edit().putString(KEY, "[]").apply()
    }
}
