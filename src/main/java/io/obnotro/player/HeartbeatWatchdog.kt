/*
 * Recreates MainActivity when its heartbeat goes stale while it is in the foreground. A repeating
 * 30-second check runs on a dedicated HandlerThread. A stale heartbeat gets its age logged and
 * MainActivity restarted in a cleared task. After that, the watchdog stays quiet for another
 * threshold window. forApp connects the lambdas to PlayerApp's heartbeat, foreground and
 * update-pause state.
 */
package io.obnotro.player

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread

class HeartbeatWatchdog(
    private val lastHeartbeatAt: () -> Long,
    private val isMainActivityForeground: () -> Boolean,
    private val now: () -> Long,
    private val recreate: () -> Unit,
    private val log: (ageMs: Long) -> Unit,
    // True while a scheduled-update pause window is active; the watchdog
    // does nothing during that time.
    private val isUpdatePauseActive: () -> Boolean = { false },
    private val staleThresholdMs: Long = STALE_THRESHOLD_MS,
) {

    private var nowOverride: Long? = null
    internal fun setNowForTest(ms: Long) { nowOverride = ms }

    // The sentinel is far enough in the past that the first stale heartbeat always fires without
    // overflowing the subtraction.
    private var lastFiredMs: Long = Long.MIN_VALUE / 2  // default sentinel

    companion object {
        /**
         * 180000 ms, the default for staleThresholdMs.
         */
        const val STALE_THRESHOLD_MS = 3 * 60 * 1000L
        const val CHECK_INTERVAL_MS = 30 * 1000L

        fun forApp(app: PlayerApp): HeartbeatWatchdog = HeartbeatWatchdog(
            lastHeartbeatAt = { app.lastHeartbeatAt.get() },
            isMainActivityForeground = { app.isMainActivityForeground.get() },
            now = { System.currentTimeMillis() },
            recreate = {
                val intent = Intent(app, MainActivity::class.java).apply {
                    // CLEAR_TASK finishes the existing task, so MainActivity starts fresh rather
                    // than being reordered.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                }
                app.startActivity(intent)
            },
            log = { ageMs ->
                OfflineErrorLog(app, Connectivity(app)).logAlways(
                    "native_heartbeat_watchdog_fired",
                    "service:ageMs=$ageMs",
                )
            },
            isUpdatePauseActive = {
                System.currentTimeMillis() < app.updatePauseUntil.get()
            },
        )
    }

    // The thread starts on first access through handler.
    private val thread: HandlerThread by lazy {
        HandlerThread("obnotro-heartbeat-watchdog").apply { start() }
    }
    private val handler: Handler by lazy { Handler(thread.looper) }

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            tickForTest()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start() {
        handler.post(runnable)
    }

    fun stop() {
        handler.removeCallbacks(runnable)
        // Pending messages are dropped once the looper quits. The lazy thread is not recreated, so
        // a later start() posts to a looper that has quit.
        thread.quitSafely()
    }

    @androidx.annotation.VisibleForTesting
    internal fun tickForTest() {
        val last = lastHeartbeatAt()
        // A value of zero or below means no heartbeat has arrived yet, so staleness cannot be
        // judged.
        if (last <= 0L) return
        // Suppress the recreate entirely during a scheduled update pause.
        if (isUpdatePauseActive()) return
        if (!isMainActivityForeground()) return
        val nowMs = nowOverride ?: now()
        val ageMs = nowMs - last
        // With last at 1000000, a check at 1180000 gives an age of exactly 180000, which is not
        // stale. A check at 1180001 fires.
        if (ageMs <= staleThresholdMs) return
        // After firing at T, another fire needs a time later than T+threshold, even if the
        // heartbeat stays stale.
        if (nowMs - lastFiredMs <= staleThresholdMs) return
        log(ageMs)
        recreate()
        lastFiredMs = nowMs
    }
}
