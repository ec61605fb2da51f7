@file:JvmName("DeviceInfoRepositoryKt")

package io.obnotro.player

import org.json.JSONObject

/**
 * Compact form: "v{versionName} ({versionCode})\n{ip}\n{androidId}".
 */
fun DeviceInfo.formatCompact(): String =
  buildString {
    // For example, versionName "1.2" with versionCode 34 gives "v1.2 (34)".
    append("v").append(versionName).append(" (").append(versionCode).append(")\n")
    // A null ip prints as an em dash.
    append(ip ?: "—").append("\n")
    append(androidId)
  }

/**
 * Verbose form: "Version: ...\nIP: ...\nAndroid ID: ..."
 */
fun DeviceInfo.formatVerbose(): String =
  buildString {
    append("Version: ").append(versionName).append(" (").append(versionCode).append(")\n")
    // A null ip prints as an em dash, as in the compact form.
    append("IP: ").append(ip ?: "—").append("\n")
    append("Android ID: ").append(androidId)
  }

/**
 * Parse the [Connectivity.getNetworkState] payload's `ip` field. Returns null
 * when absent or JSON-null.
 */
internal fun extractIp(payload: JSONObject): String? =
  if (payload.isNull("ip")) null else payload.getString("ip")
