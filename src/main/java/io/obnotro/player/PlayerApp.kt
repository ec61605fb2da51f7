package io.obnotro.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide state shared by MainActivity and the watchdogs, and the start of everything that
 * runs outside an activity.
 */
class PlayerApp : Application() {

    /** Wall-clock time of the last JS heartbeat; 0 until MainActivity first seeds it. */
    val lastHeartbeatAt = AtomicLong(0L)

    /** The watchdogs stay quiet until this wall-clock time (an update in progress). */
    val updatePauseUntil = AtomicLong(0L)

    /** True while MainActivity is resumed. */
    val isMainActivityForeground = AtomicBoolean(false)

    /** Development start URL, or null to load the web bundle. */
    val devUrl: String? = BuildConfig.PLAYER_DEV_URL.ifEmpty { null }

    override fun onCreate() {
        super.onCreate()
        // Record every uncaught exception, then let the previous handler end the process as usual.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                CrashLog.record(this, error)
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, error)
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity is MainActivity) isMainActivityForeground.set(true)
            }
            override fun onActivityPaused(activity: Activity) {
                if (activity is MainActivity) isMainActivityForeground.set(false)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        HeartbeatWatchdog.forApp(this).start()
        ForegroundWatchdog.forApp(this).start()
        KioskController.startApkUpdatePoll(this)
        AutoStartLauncher.attempt(this, "app_start")
    }
}
