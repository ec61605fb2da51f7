package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny persistent crash journal. Records exceptions to
 * SharedPreferences (`obnotro_crash_log` -> JSON array of crash entries).
 *
 * Capped at 10 entries (rolling, oldest evicted).
 */
object CrashLog {

  private const val PREFS_NAME = "obnotro_crash_log"
  private const val KEY = "events"
  private const val CAP = 10
  private const val STACK_MAX = 4000

  private fun prefs(c: Context): SharedPreferences =
    c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Append a crash entry. Truncates the stack trace to STACK_MAX chars.
   */
  @Synchronized
  fun record(context: Context, throwable: Throwable) {
    // The read, append and write all happen under the object lock, so concurrent records in one
    // process keep every entry. A corrupt stored value starts a fresh array.
    val current = try {
      JSONArray(prefs(context).getString(KEY, "[]"))
    } catch (_: Exception) {
      JSONArray()
    }
    val entry = JSONObject()
      .put("ts", System.currentTimeMillis())
      .put("type", throwable::class.java.name)
      .put("message", throwable.message ?: "")
      .put("thread", Thread.currentThread().name)
      .put("stack", stackTraceOf(throwable).take(STACK_MAX))
    current.put(entry)

    val trimmed = JSONArray()
    // Keeps the newest CAP entries. With 11 stored, start is 1 and index 0 is dropped.
    val start = maxOf(0, current.length() - CAP)
    for (i in start until current.length()) trimmed.put(current.get(i))

    // commit() writes synchronously, unlike apply().
    prefs(context).edit().putString(KEY, trimmed.toString()).commit()
  }

  /**
   * Returns the raw JSON text, or "[]" when nothing is stored.
   */
  fun read(context: Context): String = prefs(context).getString(KEY, "[]") ?: "[]"

  fun clear(context: Context) {
    // apply() writes asynchronously, unlike the commit() used in record.
    prefs(context).edit().putString(KEY, "[]").apply()
  }

  private fun stackTraceOf(t: Throwable): String {
    val sw = StringWriter()
    t.printStackTrace(PrintWriter(sw))
    return sw.toString()
  }
}
