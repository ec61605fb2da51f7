/*
 * Robolectric tests of the bridge's diagnostic reads and logs, each on a freshly started
 * MainActivity. They cover the event journal, with its start-up entries, JSON detail kept as
 * objects or wrapped as rawProps, diagnostics kept only offline, and clearing. They also cover app
 * info and network state with a change pushed to a subscribed callback, and the storage,
 * device-class, kiosk, autostart and crash probes.
 */
package io.obnotro.player

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Environment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    @Test fun offlineLogKeepsEventsAndDiagnosticsOnlyWhileOffline() {
        val activity = startMain().get()
        val bridge = activity.bridge
        assertEquals(1, bridge.events("boot").size)
        assertEquals(1, bridge.events("connectivity_initial").size)

        // An object detail comes back as nested JSON, JSON null included; an array, not being an
        // object, comes back as its text under "rawProps".
        bridge.logOfflineEvent("page", "props", """{"slot":3,"nested":{"list":[1,null]}}""")
        bridge.logOfflineEvent("page", "raw", "[1]")
        val page = bridge.events("page")
        assertEquals(3, page[0].getJSONObject("detail").getInt("slot"))
        assertTrue(page[0].getJSONObject("detail").getJSONObject("nested").getJSONArray("list").isNull(1))
        assertEquals("[1]", page[1].getJSONObject("detail").getString("rawProps"))

        setOnline(activity, true)
        // Only the offline call is kept, so exactly one "diag" event remains and it records online
        // as false.
        bridge.logDiagnosticEvent("diag", "while_online", "{}")
        setOnline(activity, false)
        bridge.logDiagnosticEvent("diag", "while_offline", "{}")
        val diag = bridge.events("diag").single()
        assertEquals("while_offline", diag.getString("message"))
        assertFalse(diag.getBoolean("online"))

        bridge.clearOfflineErrorLog()
        assertEquals(0, JSONArray(bridge.getOfflineErrorLog()).length())
    }

    @Test fun appInfoAndNetworkStateWithPushedChanges() {
        val activity = startMain().get()
        val bridge = activity.bridge
        val info = JSONObject(bridge.getAppInfo())
        // These values depend on the build's version and flavor settings, so a version change must
        // update them.
        assertEquals("2.5.16", info.getString("versionName"))
        assertEquals(20516, info.getInt("versionCode"))
        assertEquals("kiosk", info.getString("flavor"))
        assertEquals(InstallId.get(activity), info.getString("installId"))

        setOnline(activity, true)
        val state = JSONObject(bridge.getNetworkState())
        assertTrue(state.getBoolean("online"))
        assertEquals("wifi", state.getString("type"))

        // The quote, parenthesis, semicolon and space are stripped from this callback id, so the
        // pushed script names cb-1x.
        bridge.subscribeNetworkState("cb-1'); x")
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // Firing onAvailable on every registered network callback triggers the push, which is
        // checked once the main looper idles.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleMain()
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.obnotroNative.__push('cb-1x', {"))
        // The payload is the text between the first ", " and the closing parenthesis, parsed as
        // JSON.
        assertTrue(JSONObject(js.substringAfter(", ").removeSuffix(")")).getBoolean("online"))
        assertEquals("wifi", bridge.events("connectivity_change").last().getString("message"))
    }

    @Test fun deviceProbesAndTheAutostartAndCrashLogs() {
        val activity = startMain().get()
        val bridge = activity.bridge
        // Registers 100 blocks in all, 20 free and 10 available for the data directory, so any
        // reported free space above zero passes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10)
        assertTrue(JSONObject(bridge.getHardwareHealth()).getLong("storageFreeBytes") > 0)

        // With the leanback feature present, the device must be classed as tv_or_stick.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val caps = JSONObject(bridge.getScreenPowerCaps())
        assertEquals("tv_or_stick", caps.getString("deviceClass"))
        assertTrue(caps.getBoolean("isLeanback"))

        val kiosk = JSONObject(bridge.getSoftKioskDiagnostic())
        assertFalse(kiosk.getBoolean("canDrawOverlays"))
        assertFalse(kiosk.getBoolean("wizardComplete"))
        assertTrue(kiosk.getBoolean("autostartEnabled"))

        // PlayerApp's start records its autostart attempt; the kiosk flavor never launches.
        val attempt = JSONArray(bridge.getAutostartLog()).getJSONObject(0)
        assertEquals("app_start", attempt.getString("trigger"))
        assertEquals("kiosk", attempt.getString("skip_reason"))
        bridge.clearAutostartLog()
        assertEquals("[]", bridge.getAutostartLog())

        // Calling the process-wide handler directly runs the crash recording that PlayerApp
        // installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = JSONArray(bridge.getCrashLog()).getJSONObject(0)
        assertEquals("java.lang.IllegalStateException", crash.getString("type"))
        assertEquals("boom", crash.getString("message"))
        bridge.clearCrashLog()
        assertEquals("[]", bridge.getCrashLog())
    }
}
