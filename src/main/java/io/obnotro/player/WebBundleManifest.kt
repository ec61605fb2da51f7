/*
 * Parses a JSON bundle manifest into a typed record and decides whether that bundle should be
 * downloaded. A download happens only when the manifest version is newer than the active-or-baked
 * version, the installed build meets the manifest's minimum, and enough storage is free.
 */
package io.obnotro.player

import org.json.JSONObject

data class WebBundleManifest(
    val version: Long,
    val tarballUrl: String,
    val sha256: String,
    val minAppVersionCode: Int,
) {
    companion object {
        /**
         * A missing or mistyped required key returns null instead of throwing;
         * min_app_version_code defaults to 0, so any build qualifies.
         */
        fun parse(json: String): WebBundleManifest? = runCatching {
            val obj = JSONObject(json)
            WebBundleManifest(
                version = obj.getLong("version"),
                tarballUrl = obj.getString("tarball_url"),
                sha256 = obj.getString("sha256"),
                minAppVersionCode = obj.optInt("min_app_version_code", 0),
            )
        }.getOrNull()
    }
}

/**
 * This is a free-space floor of 100,000,000 bytes, and exactly this amount still passes the check
 * below.
 */
internal const val WEB_BUNDLE_MIN_FREE_BYTES = 100_000_000L

/**
 * The version must be strictly greater, so a manifest version of 7 against an activeOrBaked of 7
 * returns false.
 */
internal fun shouldDownloadBundle(
    m: WebBundleManifest,
    activeOrBaked: Long,
    installedVersionCode: Int,
    freeBytes: Long,
): Boolean = m.version > activeOrBaked &&
    installedVersionCode >= m.minAppVersionCode &&
    freeBytes >= WEB_BUNDLE_MIN_FREE_BYTES
