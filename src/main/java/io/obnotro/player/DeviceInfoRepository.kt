package io.obnotro.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Holds live device info as a [StateFlow] so callers can collect updates.
 *
 * `initialState()` and `subscribeToChanges` are thunks (not values/references)
 * so the repository doesn't need to know about [Connectivity]; it knows only
 * about JSON.
 */
class DeviceInfoRepository(
  versionName: String,
  versionCode: Int,
  androidId: String,
  initialState: () -> JSONObject,
  subscribeToChanges: ((JSONObject) -> Unit) -> Unit,
) {
  /**
   * initialState is called once, here, to seed the ip. The other fields stay as constructed.
   */
  private val _state = MutableStateFlow(
    DeviceInfo(versionName, versionCode, androidId, ip = extractIp(initialState())),
  )
  val state: StateFlow<DeviceInfo> = _state.asStateFlow()

  init {
    // Each payload replaces only ip. StateFlow skips equal values, so a payload with an unchanged
    // ip emits nothing.
    subscribeToChanges { payload ->
      _state.value = _state.value.copy(ip = extractIp(payload))
    }
  }
}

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
