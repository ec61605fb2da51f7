/*
 * Relaunches MainActivity when it is not in the foreground, checking every 30 seconds on the main
 * looper. Each tick asks AutoStartLauncher.decide whether a launch is wanted, then skips it during
 * an update pause or within 60 seconds of the last relaunch. All inputs and effects come in as
 * lambdas; forApp wires them to PlayerApp state and Android settings. Call start() to begin the
 * repeating tick and stop() to cancel it.
 */
package io.obnotro.player

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Periodic (30s) check that relaunches MainActivity when it is not in the
 * foreground and the autostart conditions allow a launch — with a 60s
 * cooldown, and never while an update pause is active.
 */
class ForegroundWatchdog(
    private val flavor: String,
    private val isWizardComplete: () -> Boolean,
    private val canDrawOverlays: () -> Boolean,
    private val autostartEnabled: () -> Boolean,
    private val isFireOs: () -> Boolean,
    private val isUpdatePauseActive: () -> Boolean = { false },
    private val isMainActivityForeground: () -> Boolean,
    private val startActivity: () -> Unit,
    private val logReclaim: (category: String) -> Unit,
    private val now: () -> Long,
) {

    companion object {
        const val CHECK_INTERVAL_MS = 30_000L
        const val COOLDOWN_MS = 60_000L

        fun forApp(app: PlayerApp): ForegroundWatchdog =
            ForegroundWatchdog(
                flavor = BuildConfig.FLAVOR,
                isWizardComplete = { WizardState.isComplete(app) },
                canDrawOverlays = { Settings.canDrawOverlays(app) },
                autostartEnabled = { AutostartPrefs.isEnabled(app) },
                isFireOs = { AutoStartLauncher.isFireOs(Build.MANUFACTURER ?: "") },
                isUpdatePauseActive = {
                    System.currentTimeMillis() < app.updatePauseUntil.get()
                },
                isMainActivityForeground = { app.isMainActivityForeground.get() },
                startActivity = {
                    val intent = Intent(app, MainActivity::class.java).apply {
                        // NEW_TASK is required because the application context is not an activity.
                        // REORDER_TO_FRONT brings an existing MainActivity forward instead of
                        // stacking a new one.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                        )
                    }
                    app.startActivity(intent)
                },
                logReclaim = { category ->
                    OfflineErrorLog(app, Connectivity(app)).logAlways(category, "watchdog_reclaim")
                    AutostartLog.record(app, "service_tick", true, "none")
                },
                now = { System.currentTimeMillis() },
            )
    }

    // Test seam: when non-null, overrides now() — lets the test
    // exercise cooldown arithmetic without mocking System.currentTimeMillis.
    private var nowOverride: Long? = null

    internal fun setNowForTest(ms: Long) { nowOverride = ms }

    // Half of Long.MIN_VALUE keeps nowMs - lastReclaimMs from overflowing while staying far above
    // COOLDOWN_MS, so the first launch is never blocked.
    private var lastReclaimMs: Long = Long.MIN_VALUE / 2

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // The tick runs first and the next one is queued afterwards, so the 30-second gap counts from
    // the end of each tick.
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            tickForTest()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start() {
        // The first tick runs as soon as the main looper handles the post. Each call starts
        // another repeating chain, and stop() removes every queued post of this runnable.
        handler.post(runnable)
    }

    fun stop() {
        handler.removeCallbacks(runnable)
    }

    @androidx.annotation.VisibleForTesting
    internal fun tickForTest() {
        val decision = AutoStartLauncher.decide(
            flavor = flavor,
            autostartEnabled = autostartEnabled(),
            wizardComplete = isWizardComplete(),
            canDrawOverlays = canDrawOverlays(),
            isForeground = isMainActivityForeground(),
            isFireOs = isFireOs(),
        )
        // The checks run in a fixed order: launch decision, then update pause, then cooldown. A
        // skipped tick never touches lastReclaimMs.
        if (!decision.launch) return
        // Skip silently while a scheduled update pause is active.
        if (isUpdatePauseActive()) return
        val nowMs = nowOverride ?: now()
        // With the last reclaim at 100000, a tick at 130000 gives 30000, which is under 60000, so
        // it is skipped. A tick at 160000 gives exactly 60000 and launches.
        if (nowMs - lastReclaimMs < COOLDOWN_MS) return
        startActivity()
        // The cooldown starts only once startActivity has returned. Logging comes after the
        // timestamp is stored.
        lastReclaimMs = nowMs
        logReclaim("foreground_reclaim")
    }
}
