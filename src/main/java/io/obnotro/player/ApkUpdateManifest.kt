/*
 * Parses an update manifest from JSON and decides whether to install it. Installing needs a newer
 * version code, a supported device SDK, at least 200 MB free and an open window. Mode immediate is
 * always open, and night is open from 22:00 until before 07:00.
 */
package io.obnotro.player

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

data class ApkUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minAndroidSdk: Int,
) {
    companion object {
        /**
         * Any malformed JSON or missing required key yields null; min_android_sdk defaults to 0,
         * so a missing value passes every SDK check.
         */
        fun parse(json: String): ApkUpdateManifest? = runCatching {
            val obj = JSONObject(json)
            ApkUpdateManifest(
                versionCode = obj.getInt("version_code"),
                versionName = obj.getString("version_name"),
                apkUrl = obj.getString("apk_url"),
                sha256 = obj.getString("sha256"),
                minAndroidSdk = obj.optInt("min_android_sdk", 0),
            )
        }.getOrNull()
    }
}

const val APK_WINDOW_START_HOUR = 22   // 22:00

const val APK_WINDOW_END_HOUR = 7      // 07:00

const val APK_UPDATE_MIN_FREE_BYTES = 200_000_000L  // 200 MB

fun shouldInstallApk(
    m: ApkUpdateManifest,
    installedVersionCode: Int,
    deviceSdk: Int,
    freeBytes: Long,
    withinWindow: Boolean,
): Boolean =
    m.versionCode > installedVersionCode
        && deviceSdk >= m.minAndroidSdk
        && freeBytes >= APK_UPDATE_MIN_FREE_BYTES
        && withinWindow

fun isWithinOperatingHours(nowMs: Long, zone: ZoneId): Boolean {
    val h = Instant.ofEpochMilli(nowMs).atZone(zone).hour
    // The window wraps past midnight, so the test is an OR: hour 23 or 6 is inside, while 7 or 21
    // is outside.
    return h >= APK_WINDOW_START_HOUR || h < APK_WINDOW_END_HOUR
}

/**
 * Any mode other than the two known ones keeps the window closed.
 */
fun windowOpenFor(mode: String, nowMs: Long, zone: ZoneId): Boolean = when (mode) {
    "immediate" -> true
    "night" -> isWithinOperatingHours(nowMs, zone)
    else -> false
}
