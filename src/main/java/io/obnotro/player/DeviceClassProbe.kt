package io.obnotro.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import org.json.JSONObject

/**
 * Distinguishes TV / stick / set-top devices from tablets, based on the
 * leanback and touchscreen features and the presence of a battery. The pure
 * heuristic [classify] stays testable without an Android runtime.
 */
object DeviceClassProbe {
  /** Rank-order heuristic. Rules:
   *  - battery present  → tablet
   *  - leanback  → tv_or_stick
   *  - touchscreen  → unknown
   *  - else → tv_or_stick
   */
  fun classify(hasBattery: Boolean, isLeanback: Boolean, hasTouch: Boolean): String = when {
    // Battery is checked first, so a leanback device with a battery is classed as tablet.
    hasBattery -> "tablet"
    isLeanback -> "tv_or_stick"
    // Touch with no leanback and no battery is "unknown". A device with none of the three falls
    // back to tv_or_stick.
    hasTouch -> "unknown"
    else -> "tv_or_stick"
  }

  fun snapshot(context: Context): JSONObject {
    val pm = context.packageManager
    val leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val touch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    // A capacity outside 1..100, such as 0 or an error value, counts as no battery, as does a
    // missing BatteryManager.
    val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.let {
      it in 1..100
    } ?: false
    return JSONObject()
      .put("deviceClass", classify(battery, leanback, touch))
      .put("hasBattery", battery)
      .put("hasTouch", touch)
      .put("isLeanback", leanback)
      .put("manufacturer", Build.MANUFACTURER)
      .put("model", Build.MODEL)
      .put("sdkInt", Build.VERSION.SDK_INT)
  }
}
