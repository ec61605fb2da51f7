package io.obnotro.player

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
         * A missing or mistyped required key returns null instead of throwing; min_android_sdk
         * defaults to 0, so any device qualifies.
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
