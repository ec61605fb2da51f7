package io.obnotro.player

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

class NativeBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val connectivity: Connectivity,
    private val screenshot: Screenshot,
    private val hardwareHealth: HardwareHealth,
    private val exoPlayerHost: ExoPlayerHost,
    // App identity reported by getAppInfo().
    private val versionName: String,
    private val versionCode: Int,
    private val flavor: String,
    private val deviceId: String,
    private val installId: String,
    // Diagnostic log; optional.
    private val offlineErrorLog: OfflineErrorLog? = null,
    // Receives the reason string of a JS-side heartbeat. Optional.
    private val onHeartbeat: ((String) -> Unit)? = null,
    // Invoked once JS confirms the running bundle is healthy. Optional.
    private val onBundleHealthy: (() -> Unit)? = null,
    // Receives the APK update target JSON forwarded from JS. Optional.
    private val onApkTarget: ((String) -> Unit)? = null,
    // Receives the APK update mode forwarded from JS. Optional.
    private val onApkUpdateMode: ((String) -> Unit)? = null
) {

    // Synchronous — returns in-memory app constants as JSON.
    @JavascriptInterface
    fun getAppInfo(): String = JSONObject()
        .put("versionName", versionName)
        .put("versionCode", versionCode)
        .put("flavor", flavor)
        .put("deviceId", deviceId)
        .put("installId", installId)
        .toString()

    // Fire-and-forget: forwards the APK update target to the callback.
    @JavascriptInterface
    fun setApkTarget(json: String) {
        // No-op when no callback was supplied, so JS can call it unconditionally.
        onApkTarget?.invoke(json)
    }

    // Fire-and-forget, same as `setApkTarget` above.
    @JavascriptInterface
    fun setApkUpdateMode(mode: String) {
        onApkUpdateMode?.invoke(mode)
    }

    // Confirms the currently running bundle is healthy. Failures are
    // logged rather than propagated to JS.
    @JavascriptInterface
    fun markBundleHealthy() {
        try {
            // Throwable is caught so nothing thrown by the callback crosses back into the JS
            // bridge call.
            onBundleHealthy?.invoke()
        } catch (e: Throwable) {
            offlineErrorLog?.logAlways(
                "bundle_confirm_failed",
                e.message ?: "error"
            )
        }
    }

    /**
     * Sanitize a caller-supplied correlation ID before interpolating it
     * into `evaluateJavascript` template literals. Without this, a
     * callbackId containing `'` (or a line-terminator such as `\u2028`)
     * would break out of the surrounding single-quoted string literal
     * and allow arbitrary JS execution inside the WebView. Only letters,
     * digits, `-` and `_` are kept, capped at 64 characters.
     */
    private fun sanitizeCallbackId(id: String): String {
        // Keeps letters, digits, '-' and '_', so the result can never contain a quote or a line
        // terminator. For example, "cb-1'); x" becomes "cb-1x".
        val filtered = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return filtered.take(64)
    }

    @JavascriptInterface
    fun playVideo(url: String, durationMs: Long, cacheOnly: Boolean, callbackId: String) {
        // Sanitized before the callback captures it, so every later __resolve call uses the
        // filtered id.
        val safeId = sanitizeCallbackId(callbackId)
        exoPlayerHost.play(url, durationMs, cacheOnly) { errorMessage ->
            val payload = JSONObject().apply {
                // The "error" key is present only on failure, and "success" is derived from
                // whether errorMessage is null.
                put("success", errorMessage == null)
                if (errorMessage != null) put("error", errorMessage)
            }
            // The play callback may run on any thread, and WebView methods must be called on the
            // UI thread, so the script is posted there.
            webView.post {
                webView.evaluateJavascript(
                    "window.obnotroNative.__resolve('$safeId', $payload)", null
                )
            }
        }
    }

    @JavascriptInterface
    fun precacheVideo(url: String, callbackId: String) {
        val safeId = sanitizeCallbackId(callbackId)
        exoPlayerHost.precache(url) { ok, errorMessage ->
            val payload = JSONObject().apply {
                put("success", ok)
                // On failure without a message, JS receives only success=false.
                if (!ok && errorMessage != null) put("error", errorMessage)
            }
            webView.post {
                webView.evaluateJavascript(
                    "window.obnotroNative.__resolve('$safeId', $payload)", null
                )
            }
        }
    }

    // Synchronous — returns the captured screenshot string directly
    // (empty if capture failed) rather than via a `__resolve` callback.
    @JavascriptInterface
    fun requestScreenshot(): String {
        // A null capture is turned into "" so JS always receives a string.
        return screenshot.captureSync() ?: ""
    }

    // Returns a snapshot of the current network state as a JSON string.
    @JavascriptInterface
    fun getNetworkState(): String {
        return connectivity.getNetworkState().toString()
    }

    // Starts forwarding network-state changes to the given callbackId.
    // No Promise resolution here, this is a push stream.
    @JavascriptInterface
    fun subscribeNetworkState(callbackId: String) {
        val safeId = sanitizeCallbackId(callbackId)
        // Every call registers a separate subscriber. The payload is spliced into the script
        // unquoted, so it must be valid JSON text.
        connectivity.subscribe { payload ->
            webView.post {
                webView.evaluateJavascript(
                    "window.obnotroNative.__push('$safeId', $payload)", null
                )
            }
        }
    }

    // Synchronous, same pattern as getNetworkState.
    @JavascriptInterface
    fun getHardwareHealth(): String {
        return hardwareHealth.snapshot().toString()
    }

    // Soft-kiosk probe: overlay permission, wizard state, overlay
    // show count/skip flag, device info and autostart setting.
    @JavascriptInterface
    fun getSoftKioskDiagnostic(): String {
        return JSONObject()
            .put("canDrawOverlays", Settings.canDrawOverlays(activity))
            .put("wizardComplete", WizardState.isComplete(activity))
            .put("overlayShowCount", OverlayPermissionState.showCount(activity))
            .put("overlaySkipped", OverlayPermissionState.isSkipped(activity))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("autostartEnabled", AutostartPrefs.isEnabled(activity))
            .toString()
    }

    // Autostart diagnostic log, returned as the raw log string.
    @JavascriptInterface
    fun getAutostartLog(): String = AutostartLog.read(activity)

    @JavascriptInterface
    fun clearAutostartLog() {
        AutostartLog.clear(activity)
    }

    // Crash-log diagnostic file.
    @JavascriptInterface
    fun getCrashLog(): String = CrashLog.read(activity)

    @JavascriptInterface
    fun clearCrashLog() {
        CrashLog.clear(activity)
    }

    // Remote screen power control. Bridge methods run on the WebView
    // JavaBridge thread, so the work is posted onto the UI thread.
    // Failures are logged, never thrown back to JS.
    @JavascriptInterface
    fun setScreenPower(on: Boolean) {
        webView.post {
            try {
                if (on) ScreenPowerController.powerOn(activity) else ScreenPowerController.powerOff(activity)
            } catch (e: Throwable) {
                offlineErrorLog?.logAlways(
                    "screen_power",
                    "setScreenPower failed",
                    mapOf("on" to on, "error" to (e.message ?: e.javaClass.simpleName))
                )
            }
        }
    }

    /**
     * Runs on the WebView JavaBridge thread, so `webView.post` shuttles it
     * onto the UI thread — same threading pattern as `setScreenPower`.
     * Targets the WebView's parent View when there is one, otherwise the
     * WebView itself. Failures are logged, never thrown.
     */
    @JavascriptInterface
    fun setOrientation(orientation: String) {
        webView.post {
            try {
                // Falls back to the WebView itself when its parent is null or is not a View.
                val target = (webView.parent as? View) ?: webView
                ScreenOrientationController.apply(activity, target, orientation)
            } catch (e: Throwable) {
                offlineErrorLog?.logAlways(
                    "orientation",
                    "setOrientation failed",
                    mapOf("orientation" to orientation, "error" to (e.message ?: e.javaClass.simpleName))
                )
            }
        }
    }

    @JavascriptInterface
    fun requestReboot(): Boolean = KioskController.reboot(activity, "remote-command")

    // True if the given video URL is fully present in the video cache.
    @JavascriptInterface
    fun isVideoFullyCached(url: String): Boolean {
        return exoPlayerHost.isFullyCached(url)
    }

    @JavascriptInterface
    fun getVideoCacheBytes(): Long = exoPlayerHost.cacheBytes()

    @JavascriptInterface
    fun getScreenPowerCaps(): String = DeviceClassProbe.snapshot(activity).toString()

    // --- OfflineErrorLog bridge methods --------------------------------

    @JavascriptInterface
    fun getOfflineErrorLog(): String = offlineErrorLog?.read().orEmpty()

    /**
     * Without an OfflineErrorLog, this does nothing. getOfflineErrorLog likewise returns "" in
     * that case.
     */
    @JavascriptInterface
    fun clearOfflineErrorLog() {
        offlineErrorLog?.clear()
    }

    // Always logs the event. Props that are not valid JSON are kept
    // under "rawProps".
    @JavascriptInterface
    fun logOfflineEvent(category: String, message: String, propsJson: String) {
        // JSONObject throws on empty or non-object input such as "" or "[1]". The whole string is
        // then kept as "rawProps". Values may be nested JSONObject, JSONArray or JSONObject.NULL.
        val props: Map<String, Any?> = try {
            val obj = JSONObject(propsJson)
            obj.keys().asSequence().associateWith { obj.get(it) }
        } catch (e: Exception) {
            mapOf("rawProps" to propsJson)
        }
        // When no log is configured, the event is silently dropped.
        offlineErrorLog?.logAlways(category, message, props)
    }

    // JS-side "I am alive" beat; forwards the reason to the callback.
    @JavascriptInterface
    fun heartbeat(reason: String) {
        onHeartbeat?.invoke(reason)
    }

    // Same parsing as `logOfflineEvent`, but the event is handed to
    // `OfflineErrorLog.logIfOffline`, which decides whether it is kept.
    @JavascriptInterface
    fun logDiagnosticEvent(category: String, message: String, propsJson: String) {
        val props: Map<String, Any?> = try {
            val obj = JSONObject(propsJson)
            obj.keys().asSequence().associateWith { obj.get(it) }
        } catch (e: Exception) {
            mapOf("rawProps" to propsJson)
        }
        // Parsing always happens, even if logIfOffline then discards the event.
        offlineErrorLog?.logIfOffline(category, message, props)
    }
}
