@file:JvmName("ApkUpdateManifestKt")

package io.obnotro.player

import java.time.Instant
import java.time.ZoneId

const val APK_WINDOW_START_HOUR = 22   // 22:00

const val APK_WINDOW_END_HOUR = 7      // 07:00

const val APK_UPDATE_MIN_FREE_BYTES = 200_000_000L  // 200 MB

/**
 * All four must hold; an equal version code is not an update.
 */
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
    // The window wraps midnight: 23:00 and 03:00 pass, 07:00 and 21:00 do not.
    return h >= APK_WINDOW_START_HOUR || h < APK_WINDOW_END_HOUR
}

fun windowOpenFor(mode: String, nowMs: Long, zone: ZoneId): Boolean = when (mode) {
    "immediate" -> true
    "night" -> isWithinOperatingHours(nowMs, zone)
    else -> false
}
