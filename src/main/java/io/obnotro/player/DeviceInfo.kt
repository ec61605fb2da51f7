package io.obnotro.player

/**
 * Pure domain data carried inside [DeviceInfoRepository]. No platform
 * dependencies, so instances can be constructed directly.
 */
data class DeviceInfo(
  val versionName: String,
  val versionCode: Int,
  val androidId: String,
  val ip: String?,
)
