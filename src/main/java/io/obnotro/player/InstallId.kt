package io.obnotro.player

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Per-install UUID. Generated lazily on first read and persisted to
 * SharedPreferences under [PREFS_NAME]. Survives app updates, dies on
 * uninstall/reinstall.
 *
 * Thread-safe via [Synchronized]: the first caller writes the UUID,
 * subsequent callers (and concurrent first callers) read the persisted
 * value.
 */
object InstallId {

    private const val PREFS_NAME = "obnotro_install"
    private const val KEY = "install_id"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun get(context: Context): String {
        val p = prefs(context)
        val existing = p.getString(KEY, null)
        // Once stored, the same value is returned for the life of the install.
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // apply() writes to disk asynchronously, but the in-memory prefs already hold the value,
        // so later calls in this process return it.
        p.edit().putString(KEY, fresh).apply()
        return fresh
    }
}
