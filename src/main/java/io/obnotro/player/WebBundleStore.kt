/*
 * Tracks which downloaded bundle version is active, which one was last confirmed good, and whether
 * the active one still awaits confirmation, and keeps this in a JSON state file under rootDir.
 * promote starts a trial by activating a version and marking it pending, and confirmHealthy ends
 * the trial by recording it as lastGood. markServedThisSession counts sessions served while the
 * version is pending; once there are two, shouldRevertOnStart reports true and revertToLastGood
 * restores the earlier version. Mutating calls take a shared lock and rewrite the whole state, and
 * activeDir and prune read that state to decide what to serve and what to keep.
 */
package io.obnotro.player

import java.io.File
import org.json.JSONObject

/** Crash-safe version registry. State in state.json (temp+fsync+atomic-rename), serialized by one lock. */
class WebBundleStore(
    private val rootDir: File,
    private val bakedVersion: () -> Long,   // injected; hard floor
) {
    val versionsRoot: File = File(rootDir, "versions").apply { mkdirs() }
    val stagingRoot: File = File(rootDir, "staging").apply { mkdirs() }
    private val stateFile = File(rootDir, "state.json")

    private data class State(
        var active: Long? = null,
        var lastGood: Long? = null,
        var pendingConfirm: Long? = null,
        var servedSessions: Int = 0,
    )

    /**
     * A missing or malformed state file yields a default State with nothing active, so activeDir
     * then returns null.
     */
    private fun read(): State = if (!stateFile.exists()) State() else runCatching {
        val o = JSONObject(stateFile.readText())
        State(o.optLongOrNull("active"), o.optLongOrNull("lastGood"), o.optLongOrNull("pendingConfirm"), o.optInt("servedSessions", 0))
    }.getOrDefault(State())

    private fun write(s: State) {
        val o = JSONObject().apply {
            s.active?.let { put("active", it) }
            s.lastGood?.let { put("lastGood", it) }
            s.pendingConfirm?.let { put("pendingConfirm", it) }
            put("servedSessions", s.servedSessions)
        }
        val tmp = File(rootDir, "state.json.tmp")
        // Syncing before the rename puts the full contents on disk before state.json is replaced.
        tmp.outputStream().use { it.write(o.toString().toByteArray()); it.flush(); it.fd.sync() }
        tmp.renameTo(stateFile)   // atomic
    }

    private fun JSONObject.optLongOrNull(k: String): Long? = if (has(k) && !isNull(k)) getLong(k) else null

    /**
     * A missing web-version file or non-numeric contents yields -1.
     */
    fun versionOf(dir: File): Long =
        File(dir, "web-version").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: -1L

    /** Extracted dir to serve from, or null → serve the baked assets. */
    fun activeDir(): File? {
        val a = read().active ?: return null
        // A bundle must be strictly newer than the baked assets, so an active version of 5 against
        // a baked version of 5 returns null.
        if (a <= bakedVersion()) return null
        val d = File(versionsRoot, a.toString())
        return if (File(d, "index.html").isFile) d else null
    }

    fun promote(version: Long) = synchronized(LOCK) {
        val s = read(); s.active = version; s.pendingConfirm = version; s.servedSessions = 0; write(s)
    }

    fun isPendingConfirm(): Boolean = read().pendingConfirm != null
    fun lastGoodVersion(): Long? = read().lastGood
    fun currentActiveVersion(): Long? = read().active

    fun confirmHealthy(version: Long) = synchronized(LOCK) {
        val s = read()
        if (s.pendingConfirm == version) { s.lastGood = version; s.pendingConfirm = null; s.servedSessions = 0; write(s) }
    }

    /** Counts one more session served while the active version still awaits confirmation. */
    fun markServedThisSession() = synchronized(LOCK) {
        val s = read(); if (s.pendingConfirm != null) { s.servedSessions += 1; write(s) }
    }

    fun shouldRevertOnStart(): Boolean =
        read().let { it.pendingConfirm != null && it.servedSessions >= 2 }

    fun revertToLastGood() = synchronized(LOCK) {
        // If no version was ever confirmed, lastGood is null, so active becomes null and the baked
        // assets are served.
        val s = read(); s.active = s.lastGood; s.pendingConfirm = null; s.servedSessions = 0; write(s)
    }

    /** Keep active + lastGood; delete the rest + all staging. */
    fun prune() = synchronized(LOCK) {
        val s = read()
        // The version directories are named by their decimal number, so both sets are compared as
        // strings.
        val keep = setOfNotNull(s.active, s.lastGood).map { it.toString() }.toSet()
        versionsRoot.listFiles()?.forEach { if (it.name !in keep) it.deleteRecursively() }
        stagingRoot.listFiles()?.forEach { it.deleteRecursively() }
    }

    private companion object { private val LOCK = Any() }
}
