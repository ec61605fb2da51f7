/*
 * Starts the package's launcher activity after boot, reboot, quickboot or replacement of this
 * package. `onReceive` filters on five accepted action strings and then starts the launch intent
 * from the package manager. It does not call `AutoStartLauncher`, so that launcher's gates and log
 * are skipped.
 */
package io.obnotro.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ObnotroBoot"
    }

    private fun bootTrigger(action: String): String = when (action) {
        Intent.ACTION_BOOT_COMPLETED                     -> "boot"
        Intent.ACTION_REBOOT                             -> "reboot"
        Intent.ACTION_MY_PACKAGE_REPLACED                -> "pkg_replaced"
        // Remaining accepted actions are the QUICKBOOT_POWERON variants
        else                                             -> "quickboot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_REBOOT &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return // not a boot event; ignore

        Log.i(TAG, "Boot/replace event (action=$action)")

        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
        // The package manager returns null when the package has no launcher activity, so nothing
        // is started.
        if (launchIntent == null) {
            Log.e(TAG, "No launcher intent for package ${context.packageName}")
            return
        }
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Any exception from `startActivity` is logged and swallowed, so the receiver does not
        // crash.
        try {
            context.startActivity(launchIntent)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start activity from BootReceiver", t)
        }
    }
}
