package io.obnotro.player

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.ZoneId

/**
 * Checks the update server for a newer APK and installs it silently without
 * user action.
 *
 * Security model: trust is the SHA-256 — the manifest carries the digest of
 * the exact APK bytes, the APK is downloaded, hashed, and refused on any
 * mismatch.
 *
 * Every failure is logged and swallowed so a network/offline condition can
 * never affect the player.
 */
class ApkUpdater(
    private val context: Context,
    private val installedVersionCode: Int =
        BuildConfig.VERSION_CODE,
    private val deviceSdk: Int = Build.VERSION.SDK_INT,
    private val manifestUrl: String =
        "https://cdn.player-updates.example/player/android/latest-apk.json",
    private val zone: ZoneId = ZoneId.of("Europe/Brussels"),
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // Volatile so a mode written on another thread is seen by the next check.
    companion object {
        /** Current update `mode`, consulted by the install-window check. */
        @Volatile var updateMode: String = "off"
    }

    private val tag = "ObnotroApkUpdater"
    // Hard ceiling against a hostile or broken manifest pointing at an
    // absurd artifact (100 MB).
    private val maxApkBytes = 100L * 1024 * 1024

    /**
     * Single tick: fetch manifest, verify download, install if needed.
     * Swallows all exceptions.
     */
    fun checkOnce() {
        try {
            // Returns null on a non-200 status or any network error, which ends the tick quietly.
            val json = httpGet(manifestUrl) ?: return
            val manifest = ApkUpdateManifest.parse(json) ?: return
            applyTarget(manifest)

        } catch (t: Throwable) {
            Log.w(tag, "APK check failed (non-fatal): ${t.message}")
        }
    }

    /** Decides from the targeting manifest, download-verify-installs when
     *  eligible (gate + download + SHA-256 + mode + audit + install). */
    fun applyTarget(manifest: ApkUpdateManifest) { try {
        // File.usableSpace returns 0 for a path that does not exist, so the directory is created
        // first. The download also needs it to exist to open the target file.
        val freeBytes = File(context.cacheDir, "ota").run { mkdirs(); usableSpace }
        // The install window and the other gates are checked before any download, so an ineligible
        // tick costs no bandwidth.
        val allowed = windowOpenFor(updateMode, now(), zone)
        if (!shouldInstallApk(manifest, installedVersionCode, deviceSdk,
                freeBytes, allowed)
        ) return

        // Each target versionCode has its own file. FileOutputStream truncates, so a retry for the
        // same code overwrites a leftover file.
        val target = File(context.cacheDir, "ota/obnotro-${manifest.versionCode}.apk")
        if (!download(manifest.apkUrl, target)) {
            OtaAudit.event(context, "download_failed", mapOf(
                "target" to manifest.versionCode, "url" to manifest.apkUrl), true)
            return
        }
        val actual = try { sha256(target) } catch (t: Throwable) {
            target.delete()  // don't leave the file behind on I/O error
            OtaAudit.event(context, "hash_error", mapOf(
                "target" to manifest.versionCode, "error" to (t.message ?: "")), true)
            return
        }
        // sha256() emits lowercase hex, so an uppercase digest in the manifest still matches.
        if (!actual.equals(manifest.sha256, ignoreCase = true)) {
            // Corrupted or tampered artifact — refuse and drop it.
            Log.w(tag, "SHA256 mismatch for vc${manifest.versionCode}; discarding")
            OtaAudit.event(context, "sha_mismatch", mapOf(
                "target" to manifest.versionCode, "expected" to manifest.sha256,
                "actual" to actual), true)
            target.delete()
            return
        }
        Log.i(tag, "verified vc${manifest.versionCode}; installing silently")
        // The installing event is logged once per target versionCode per process.
        if (manifest.versionCode != lastInstallLoggedVc) {
            lastInstallLoggedVc = manifest.versionCode
            OtaAudit.event(context, "installing", mapOf(
                "target" to manifest.versionCode, "current" to installedVersionCode), false)
        }
        // Only reached after the hash matched. Any mismatch or error has already returned and
        // deleted the file.
        ApkInstaller.installSilently(context, target)

    } catch (t: Throwable) {
        Log.w(tag, "applyTarget failed (non-fatal): ${t.message}")
        OtaAudit.event(context, "apply_error",
            mapOf("error" to (t.message ?: "")), true)
    } }
    // Target versionCode already logged as `installing` (per-process; see applyTarget).
    private var lastInstallLoggedVc = -1

    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "GET"
        return try {
            // Only exactly 200 counts. Statuses such as 204 or 304 yield null just like errors.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun download(url: String, dest: File): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.requestMethod = "GET"
        return try {
            // Returning here still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode != 200) return false
            // contentLengthLong is -1 when the header is absent. That passes this check and leaves
            // enforcement to the streaming cap below.
            if (conn.contentLengthLong > maxApkBytes) {
                Log.w(tag, "declared apk size ${conn.contentLengthLong} " +
                    "exceeds cap; skipping")
                return false
            }
            var read = 0L
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n
                        // Hard cap enforced during streaming — belt-and-
                        // suspenders for servers that omit Content-Length.
                        if (read > maxApkBytes) {
                            // The cap is checked before writing, so bytes past 104,857,600 never
                            // reach disk.
                            Log.w(tag, "apk exceeded cap mid-stream; aborting")
                            dest.delete()
                            return false
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
            true
        } catch (_: Throwable) {
            // Clean up any partial file (covers I/O error or FileNotFoundException
            // from dest dir missing) before returning.
            dest.delete()
            false
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { stream ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 32 digest bytes give 64 lowercase hex chars. Negative bytes format as unsigned, e.g. -1
        // becomes "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
