package io.obnotro.player

import android.content.Intent
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoWatchdogTest {

    private val video = ByteArray(64 * 1024) { it.toByte() }
    private val server = serve(mapOf("/clip.mp4" to (200 to video)))

    @After fun stop() = server.stop(0)

    /** Lets the player and cache threads work until the page is answered for [id]; returns the answer. */
    private fun MainActivity.resolved(id: String): JSONObject {
        val prefix = "window.obnotroNative.__resolve('$id', "
        repeat(1500) {
            idleMain(Duration.ofMillis(50))
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.startsWith(prefix)) return JSONObject(js.removePrefix(prefix).removeSuffix(")"))
            Thread.sleep(20)
        }
        throw AssertionError("no answer for $id")
    }

    @Test fun precacheFillsTheCacheAndReportsFailures() {
        val activity = startMain().get()
        val url = server.url("/clip.mp4")
        activity.bridge.precacheVideo(url, "pre-1")
        assertTrue(activity.resolved("pre-1").getBoolean("success"))
        assertTrue(activity.bridge.isVideoFullyCached(url))
        assertTrue(activity.bridge.getVideoCacheBytes() >= video.size)

        activity.bridge.precacheVideo(server.url("/missing.mp4"), "pre-2")
        val missing = activity.resolved("pre-2")
        assertFalse(missing.getBoolean("success"))
        assertTrue(missing.has("error"))
    }

    @Test fun playBuildsThePlayerAndAnswersOnce() {
        val activity = startMain().get()
        activity.bridge.playVideo(server.url("/not-cached.mp4"), 0, true, "play-1")
        val refused = activity.resolved("play-1")
        assertFalse(refused.getBoolean("success"))
        assertTrue(refused.getString("error").isNotEmpty())

        activity.bridge.playVideo(server.url("/clip.mp4"), 5_000, false, "play-2")
        activity.resolved("play-2")
        val container = activity.container
        assertEquals(1, (0 until container.childCount).count { container.getChildAt(it) is TextureView })
        val answers = activity.bridge.events("play_error").size
        idleMain(Duration.ofSeconds(2))
        assertEquals(answers, activity.bridge.events("play_error").size)

        val frame = FrameLayout(activity)
        val host = ExoPlayerHost(activity).apply { attach(frame) }
        host.play(server.url("/clip.mp4"), 0, false) {}
        host.release()
        host.play(server.url("/clip.mp4"), 0, false) {}
        assertEquals(1, frame.childCount)
        host.release()
    }

    @Test fun pageHeartbeatKeepsTheActivityAndAStaleOneRecreatesIt() {
        val controller = startMain()
        val first = controller.get()
        val app = first.application as PlayerApp
        val stale = { System.currentTimeMillis() - 4 * 60_000L }

        app.lastHeartbeatAt.set(stale())
        first.bridge.heartbeat("tick")
        idleMain(Duration.ofSeconds(60))
        assertSame(first, controller.get())

        app.lastHeartbeatAt.set(stale())
        app.updatePauseUntil.set(System.currentTimeMillis() + 10 * 60_000L)
        idleMain(Duration.ofSeconds(60))
        assertSame(first, controller.get())

        app.updatePauseUntil.set(0)
        app.lastHeartbeatAt.set(stale())
        idleMain(Duration.ofSeconds(60))
        assertNotSame(first, controller.get())
        val fired = controller.get().bridge.events("native_heartbeat_watchdog_fired")
        assertTrue(fired.any { it.getString("message").startsWith("ageMs=") })
    }

    @Test fun heartbeatWatchdogRules() {
        val app = RuntimeEnvironment.getApplication() as PlayerApp
        val watchdog = HeartbeatWatchdog.forApp(app)
        val stale = HeartbeatWatchdog.STALE_THRESHOLD_MS
        val t = 1_000_000_000L
        fun relaunchesAt(now: Long): Boolean {
            watchdog.setNowForTest(now)
            watchdog.tickForTest()
            return shadowOf(app).nextStartedActivity?.also {
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            } != null
        }
        assertFalse("no heartbeat yet", relaunchesAt(t))
        app.lastHeartbeatAt.set(t)
        assertFalse("not in the foreground", relaunchesAt(t + 2 * stale))
        app.isMainActivityForeground.set(true)
        app.updatePauseUntil.set(Long.MAX_VALUE)
        assertFalse("update pause", relaunchesAt(t + 2 * stale))
        app.updatePauseUntil.set(0)
        assertFalse("at the threshold", relaunchesAt(t + stale))
        assertTrue(relaunchesAt(t + stale + 1))
        assertFalse("within the refire gap", relaunchesAt(t + 2 * stale + 1))
        assertTrue(relaunchesAt(t + 2 * stale + 2))
        val logged = OfflineErrorLog(app, Connectivity(app)).read()
        assertTrue(logged.contains("service:ageMs=${stale + 1}"))
    }

    @Test fun foregroundWatchdogRules() {
        val app = RuntimeEnvironment.getApplication() as PlayerApp
        WizardState.markComplete(app)
        ShadowSettings.setCanDrawOverlays(true)
        ForegroundWatchdog.forApp(app).tickForTest()
        assertEquals("the kiosk flavor never relaunches", null, shadowOf(app).nextStartedActivity)

        var paused = false
        var foreground = false
        var launches = 0
        val watchdog = ForegroundWatchdog(
            flavor = "playstore",
            isWizardComplete = { true },
            canDrawOverlays = { true },
            autostartEnabled = { true },
            isFireOs = { false },
            isUpdatePauseActive = { paused },
            isMainActivityForeground = { foreground },
            startActivity = { launches++ },
            logReclaim = {},
            now = { 0L },
        )
        fun launchesAt(now: Long): Boolean {
            val before = launches
            watchdog.setNowForTest(now)
            watchdog.tickForTest()
            return launches > before
        }
        assertTrue(launchesAt(0))
        assertFalse("cooldown", launchesAt(30_000))
        assertTrue(launchesAt(60_000))
        foreground = true
        assertFalse("in the foreground", launchesAt(200_000))
        foreground = false
        paused = true
        assertFalse("update pause", launchesAt(200_000))
        paused = false
        assertTrue(launchesAt(200_000))
    }
}
