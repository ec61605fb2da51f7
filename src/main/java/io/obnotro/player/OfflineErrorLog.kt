package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic event journal, readable by the web page through the bridge. Every instance shares
 * one store in SharedPreferences (`obnotro_offline_error_log` -> JSON array of events, oldest
 * first), so it survives the process. Capped at CAP entries (rolling, oldest evicted).
 */
class OfflineErrorLog(context: Context, private val connectivity: Connectivity) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Keeps the event whatever the network state. */
    fun logAlways(category: String, message: String, detail: Map<String, Any?> = emptyMap()) {
        append(category, message, detail, isOnline())
    }

    /** Keeps the event only while the device is offline. */
    fun logIfOffline(category: String, message: String, detail: Map<String, Any?> = emptyMap()) {
        val online = isOnline()
        if (!online) append(category, message, detail, online)
    }

    /** The kept events as JSON array text, oldest first. */
    fun read(): String = synchronized(LOCK) { prefs.getString(KEY, "[]") ?: "[]" }

    fun clear() = synchronized(LOCK) { prefs.edit().putString(KEY, "[]").apply() }

    private fun isOnline(): Boolean = connectivity.getNetworkState().optBoolean("online", false)

    private fun append(category: String, message: String, detail: Map<String, Any?>, online: Boolean) =
        synchronized(LOCK) {
            // A corrupt stored value starts a fresh array.
            val current = try {
                JSONArray(prefs.getString(KEY, "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            current.put(
                JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("category", category)
                    .put("message", message)
                    .put("online", online)
                    .put("detail", JSONObject(detail)),
            )
            val trimmed = JSONArray()
            for (i in maxOf(0, current.length() - CAP) until current.length()) trimmed.put(current.get(i))
            prefs.edit().putString(KEY, trimmed.toString()).apply()
        }

    private companion object {
        const val PREFS_NAME = "obnotro_offline_error_log"
        const val KEY = "events"
        const val CAP = 200
        val LOCK = Any()
    }
}
