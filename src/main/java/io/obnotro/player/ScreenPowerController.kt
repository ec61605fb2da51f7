package io.obnotro.player

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.PowerManager
import android.view.WindowManager

/** Turns the screen dark and back for the remote screen-power command. */
object ScreenPowerController {

    private const val WAKE_MS = 3_000L

    fun powerOff(activity: Activity) {
        val window = activity.window
        window.attributes = window.attributes.apply { screenBrightness = 0f }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only a device owner may lock the screen without the user.
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(activity.packageName)) dpm.lockNow()
    }

    fun powerOn(activity: Activity) {
        val window = activity.window
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A short wake lock that turns the screen on; the window flag keeps it on afterwards.
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "SignagePlayer:ScreenPowerOn",
        ).acquire(WAKE_MS)
    }
}
