package io.obnotro.player

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.concurrent.atomic.AtomicBoolean

object KioskController {

    /**
     * Ensures at most one polling thread per process; it is never reset.
     */
    private val apkPollStarted = AtomicBoolean(false)

    private fun dpm(c: Context) = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private fun admin(c: Context) = ComponentName(c, AdminReceiver::class.java)

    /**
     * Ask the device-owner to power-cycle. Returns true if the call was
     * issued (the device may actually reboot shortly after, killing the
     * process). Returns false if we're not device-owner or the call failed.
     */
    fun reboot(context: Context, reason: String): Boolean {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            logReboot(context, "reboot_skipped", reason, "not_device_owner")
            return false
        }
        return try {
            // True means the call returned, not that the reboot has happened.
            dpm.reboot(admin(context))
            true
        } catch (t: Throwable) {
            // Falls back to the exception's class name when it has no message.
            logReboot(context, "reboot_failed", reason, t.message ?: t::class.java.simpleName)
            false
        }
    }

    private fun logReboot(context: Context, category: String, reason: String, cause: String) {
        // Logging failures are swallowed so they never change reboot's return value.
        try {
            OfflineErrorLog(context, Connectivity(context)).logAlways(category, reason, mapOf("cause" to cause))
        } catch (_: Throwable) {}
    }

    fun engage(activity: Activity) {
        val dpm = dpm(activity)
        val pkg = activity.packageName
        if (!dpm.isDeviceOwnerApp(pkg)) return // not in kiosk mode — ignore
        // Allowlisting the package first makes startLockTask enter full lock-task mode rather than
        // user-confirmed screen pinning.
        dpm.setLockTaskPackages(admin(activity), arrayOf(pkg))
        activity.startLockTask()
        // Suppress keyguard + status bar so the kiosk content isn't
        // occluded by system UI.
        dpm.setKeyguardDisabled(admin(activity), true)
        dpm.setStatusBarDisabled(admin(activity), true)
        // Ensure we're the default Home (idempotent). Only safe to call
        // after isDeviceOwnerApp.
        ensureHomeRole(activity)
        // Arm the daily reboot alarm.
        RebootScheduler.arm(activity)
    }

    /**
     * Re-asserts MainActivity as the default HOME intent filter. Idempotent.
     * No-op for non-DO installs (guarded via dpm.isDeviceOwnerApp at the top).
     */
    private fun ensureHomeRole(context: Context) {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        // Check current default — if we already won, no need to re-assert.
        val current = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            0,
        )
        // When no default HOME is set, resolveActivity returns the system chooser, whose package
        // differs, so the filter is re-asserted.
        if (current?.activityInfo?.packageName == context.packageName) return
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val component = ComponentName(context, MainActivity::class.java)
        // Persistent preferred activities survive reboot and need device-owner rights, hence the
        // check above.
        dpm.addPersistentPreferredActivity(admin(context), filter, component)
    }

    /**
     * Background thread that runs an APK update check once per hour.
     * No-ops on non-device-owner installs. Idempotent: calling more than
     * once is safe (the second call returns immediately).
     */
    fun startApkUpdatePoll(context: Context) {
        if (!dpm(context).isDeviceOwnerApp(context.packageName)) return
        // Only the first caller proceeds; later calls return even if the first thread has since
        // exited.
        if (!apkPollStarted.compareAndSet(false, true)) return
        // Application context so the long-lived thread does not hold an Activity.
        val appCtx = context.applicationContext
        Thread({
            val updater = ApkUpdater(appCtx)
            while (true) {
                updater.checkOnce()        // first check fires immediately
                // One hour (3,600,000 ms) between checks; an interrupt ends the loop.
                try { Thread.sleep(60L * 60L * 1000L) } catch (_: InterruptedException) { break }
            }
        }, "apk-ota-updater").apply { isDaemon = true }.start()
    }

    /**
     * Applies a server-assigned APK target given as JSON. Invalid manifests
     * are ignored; otherwise ApkUpdater.applyTarget runs on a short-lived
     * daemon thread so the caller never blocks.
     */
    fun applyApkTarget(context: Context, json: String) {
        // An unparseable manifest returns early and starts no thread.
        val manifest = ApkUpdateManifest.parse(json) ?: return
        val appCtx = context.applicationContext
        Thread({
            ApkUpdater(appCtx).applyTarget(manifest)
        }, "apk-target-apply").apply { isDaemon = true }.start()
    }

    /** Sets the APK update mode. Unknown values fall back to "off". */
    fun setApkUpdateMode(mode: String) {
        // Matching is case-sensitive: "Night" or "" becomes "off".
        val normalized = when (mode) {
            "night", "immediate" -> mode
            else -> "off"
        }
        ApkUpdater.updateMode = normalized
    }

    /**
     * Idempotent home-role re-assert + MainActivity relaunch in a fresh task.
     * Safe to call repeatedly; any failure is swallowed.
     */
    fun reassertHomeAndRelaunch(context: Context) {
        try {
            ensureHomeRole(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            }
            context.startActivity(intent)
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    fun unlock(activity: Activity) {
        // Any failure is swallowed, so calling this outside lock-task mode does not throw.
        try { activity.stopLockTask() } catch (_: Throwable) {}
    }
}
