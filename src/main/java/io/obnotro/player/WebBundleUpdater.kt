/*
 * Fetches a manifest over HTTP and, when shouldDownloadBundle approves it against the newer of the
 * active stored version and the baked version, streams the zip into the staging directory, hashes
 * it, and extracts it into a directory named after the manifest version before handing that
 * version to the store. The steps run in the order download, sha256, unzip. The download, hash and
 * extract steps each delete what they wrote when they fail, and checkOnce then returns early.
 */
package io.obnotro.player

import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * WebView bundle updater. Checks the CDN manifest for a newer web build,
 * downloads + SHA256-verifies + extracts it into the versions directory and
 * promotes it ONLY on a full success. Never crashes the caller: every failure
 * just keeps the current (baked + previously-verified) bundle.
 */
class WebBundleUpdater(
    private val store: WebBundleStore,
    private val installedVersionCode: Int,
    private val bakedVersion: Long,
    private val manifestUrl: String = "https://cdn.player.example/player/web/latest.json",
) {
    private val tag = "WebBundleUpdater"
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, checked against both the declared length and the
     * running byte count in download.
     */
    private val maxBundleBytes = 64L * 1024 * 1024

    /** Synchronous one-shot check. Call from a background thread. */
    fun checkOnce() {
        try {
            val json = httpGet(manifestUrl) ?: return
            val m = WebBundleManifest.parse(json) ?: return

            // A missing active directory counts as -1, so the baked version is used; for example,
            // active 7 and baked 9 give 9.
            val installed = maxOf(store.activeDir()?.let { store.versionOf(it) } ?: -1L, bakedVersion)
            if (!shouldDownloadBundle(m, installed, installedVersionCode, store.stagingRoot.usableSpace)) return

            val tmp = File(store.stagingRoot, "bundle-${m.version}.zip")
            if (!download(m.tarballUrl, tmp)) return

            // A read error while hashing is handled like a mismatch: the zip is dropped and the
            // check ends.
            val digest = try { sha256(tmp) } catch (_: Throwable) { tmp.delete(); return }
            // Case-insensitive, so an uppercase hex digest in the manifest still matches the
            // lowercase one from sha256.
            if (!digest.equals(m.sha256, ignoreCase = true)) {
                Log.w(tag, "SHA256 mismatch for v${m.version}; discarding")
                tmp.delete(); return
            }

            // Files left from an earlier attempt at the same version are wiped first so they don't
            // mix with the new extraction.
            val dest = File(store.versionsRoot, m.version.toString()).apply { deleteRecursively() }
            // A zip without a top-level index.html is rejected even if it extracted cleanly.
            if (!unzip(tmp, dest) || !File(dest, "index.html").isFile) {
                Log.w(tag, "Extract/validate failed for v${m.version}; discarding")
                dest.deleteRecursively(); tmp.delete(); return
            }
            tmp.delete()
            store.promote(m.version)
            store.prune()
            Log.i(tag, "Promoted web bundle v${m.version} (active next boot)")
        } catch (t: Throwable) {
            Log.w(tag, "Web-bundle check failed (non-fatal): ${t.message}")
        }
    }

    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000; conn.requestMethod = "GET"
        return try {
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        } catch (_: Throwable) { null } finally { conn.disconnect() }
    }

    /** Stream the zip to disk with a hard 64 MB cap (declared + enforced mid-stream). */
    private fun download(url: String, dest: File): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 30_000; conn.requestMethod = "GET"
        return try {
            if (conn.responseCode != 200) return false
            // contentLengthLong is -1 when no length is sent, which passes this check and leaves
            // the mid-stream count as the only limit.
            val declared = conn.contentLengthLong
            if (declared > maxBundleBytes) { Log.w(tag, "declared bundle size $declared exceeds cap; skipping"); return false }
            var total = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        total += n
                        // The total is checked before writing, so the chunk that crosses the cap
                        // is never written and the partial file is deleted.
                        if (total > maxBundleBytes) { Log.w(tag, "bundle exceeded ${maxBundleBytes}B mid-stream; aborting"); dest.delete(); return false }
                        out.write(buf, 0, n)
                    }
                }
            }
            true
        } catch (_: Throwable) { dest.delete(); false } finally { conn.disconnect() }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Unzip with zip-slip (path-traversal) protection: every entry must resolve strictly inside [dest]. */
    private fun unzip(zip: File, dest: File): Boolean {
        dest.mkdirs()
        // The trailing separator makes the prefix test exact: with root /v/12/, an entry resolving
        // to /v/123/x fails.
        val root = dest.canonicalPath + File.separator
        return try {
            ZipInputStream(zip.inputStream().buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    val out = File(dest, entry.name)
                    // An entry such as ../x resolves outside root, so extraction stops with false,
                    // and checkOnce then deletes the directory.
                    if (!out.canonicalPath.startsWith(root)) return false // zip-slip
                    if (entry.isDirectory) out.mkdirs()
                    else { out.parentFile?.mkdirs(); out.outputStream().use { zin.copyTo(it, 64 * 1024) } }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }
            true
        } catch (_: Throwable) { false }
    }
}
