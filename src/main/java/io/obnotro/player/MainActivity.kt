package io.obnotro.player

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var nativeBridge: NativeBridge
    private lateinit var connectivity: Connectivity
    private lateinit var screenshot: Screenshot
    private lateinit var hardwareHealth: HardwareHealth
    private lateinit var exoPlayerHost: ExoPlayerHost
    private lateinit var deviceInfoRepository: DeviceInfoRepository
    private lateinit var offlineErrorLog: OfflineErrorLog
    private val konamiDetector = KonamiSequenceDetector()
    private val lastHeartbeatAt: AtomicLong
        get() = (application as PlayerApp).lastHeartbeatAt

    private val webBundleStore by lazy {
        WebBundleStore(File(filesDir, "web-bundle")) {
            WebViewSetup.readBakedWebVersion(this)
        }
    }

    /**
     * Wake lock held for the activity's lifetime. Acquired in onCreate, released in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_KEEP_SCREEN_ON covers the visible-window case (foreground kiosk always qualifies).
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Non-reference-counted bright-screen wake lock on top of the window flag.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "SignagePlayer:SignageWakeLock",
        ).apply {
            // Non-reference-counted, so the single release in onDestroy frees it however often
            // acquire ran. acquire() has no timeout, so the lock is held until released.
            setReferenceCounted(false)
            acquire()
        }

        // Create hardwareHealth, connectivity, screenshot BEFORE the WebView.
        hardwareHealth = HardwareHealth(applicationContext)
        connectivity = Connectivity(applicationContext)
        screenshot = Screenshot(this)

        // Started before the WebView loads, so the boot event is recorded on every start. Earlier
        // entries stay until the page clears them, so what a watchdog logged before recreate() is kept.
        offlineErrorLog = OfflineErrorLog(applicationContext, connectivity).apply {
            logAlways(
                category = "boot",
                message = "v${BuildConfig.VERSION_NAME}",
                detail = buildMap {
                    // DeviceInfoRepository, NativeBridge and WebBundleUpdater get the same version
                    // pair from BuildConfig.
                    put("versionCode", BuildConfig.VERSION_CODE)
                    put("ts", System.currentTimeMillis())
                },
            )
        }

        // Route live network transitions into the log.
        connectivity.subscribe { state ->
            offlineErrorLog.logAlways(
                category = "connectivity_change",
                message = state.optString("type", "unknown"),
                detail = mapOf(
                    "online" to state.optBoolean("online", false),
                    "type" to state.optString("type", "unknown"),
                    "ip" to state.optString("ip", ""),
                ),
            )
        }
        // Boot-time connectivity snapshot, logged even on a healthy boot.
        val initialState = connectivity.getNetworkState()
        offlineErrorLog.logAlways(
            category = "connectivity_initial",
            message = initialState.optString("type", "unknown"),
            detail = mapOf(
                "online" to initialState.optBoolean("online", false),
                "type" to initialState.optString("type", "unknown"),
                "ip" to initialState.optString("ip", ""),
            ),
        )

        exoPlayerHost = ExoPlayerHost(this, offlineErrorLog)

        // If the previous bundle failed to confirm healthy, swap back to the last good one.
        if (webBundleStore.shouldRevertOnStart()) {
            webBundleStore.revertToLastGood()
            offlineErrorLog.logAlways(category = "web_bundle_revert", message = "unconfirmed_probation", detail = mapOf("ts" to System.currentTimeMillis()))
        }
        webBundleStore.markServedThisSession()
        val activeVersionAtStart = webBundleStore.currentActiveVersion()

        // The WebView lives inside a FrameLayout that ExoPlayerHost attaches itself to after the
        // WebView has been added.
        val container = FrameLayout(this)
        webView = WebView(this)
        WebViewSetup.configure(this, webView, hardwareHealth, webBundleStore)
        container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        exoPlayerHost.attach(container)

        // ANDROID_ID can be null, and "unknown" is then passed on in its place.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // Install-stable ID, loaded before the NativeBridge so the bridge has it.
        val deviceId = InstallId.get(this)
        val flavor = resolveFlavor()
        deviceInfoRepository = DeviceInfoRepository(
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            androidId = androidId,
            initialState = connectivity::getNetworkState,
            subscribeToChanges = connectivity::subscribe,
        )

        // Floating diagnostic tile anchored bottom-right above the WebView.
        val diagnosticOverlay = DiagnosticOverlay(this).apply {
            bind(deviceInfoRepository, lifecycleScope)
        }
        val overlayParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = resources.getDimensionPixelSize(R.dimen.overlay_margin)
            marginEnd = resources.getDimensionPixelSize(R.dimen.overlay_margin)
        }
        container.addView(diagnosticOverlay, overlayParams)

        // Non-clipping wrapper around the container.
        val root = FrameLayout(this).apply {
            clipChildren = false
            clipToPadding = false
            addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)

        // Apply the persisted orientation override.
        ScreenOrientationController.applyPersisted(this, container)

        nativeBridge = NativeBridge(
            this, webView, connectivity, screenshot, hardwareHealth,
            exoPlayerHost, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, flavor, androidId, deviceId,
            offlineErrorLog,
            { reason ->
                lastHeartbeatAt.set(System.currentTimeMillis())
                offlineErrorLog.logIfOffline(
                    category = "native_heartbeat",
                    message = reason,
                    detail = mapOf("ts" to System.currentTimeMillis()),
                )
            },
            { if (activeVersionAtStart != null) webBundleStore.confirmHealthy(activeVersionAtStart) },
            { json -> KioskController.applyApkTarget(this, json) },
            { mode -> KioskController.setApkUpdateMode(mode) },
        )
        // Registered before loadUrl so the page can reach obnotroNative on its first load.
        webView.addJavascriptInterface(nativeBridge, "obnotroNative")

        webView.loadUrl(resolveStartUrl())

        // lastHeartbeatAt lives on the application and survives recreate(). Reseeding it here
        // keeps a stale value from firing the watchdog on its first check.
        lastHeartbeatAt.set(System.currentTimeMillis())
        startNativeHeartbeatWatchdog()

        // Kiosk-mode lockdown, after the bridge is wired.
        KioskController.engage(this)

        // Confirm-healthy watchdog. If the bundle is still unconfirmed after 4 min, recreate() so the
        // next onCreate can revert it.
        if (activeVersionAtStart != null && webBundleStore.isPendingConfirm()) {
            webBundleConfirmTimeout.postDelayed({
                // Re-checked at fire time because the bundle may have been confirmed during the 4
                // minutes.
                if (!isDestroyed && webBundleStore.isPendingConfirm()) {
                    offlineErrorLog.logAlways(category = "web_bundle_unconfirmed", message = activeVersionAtStart.toString())
                    recreate()
                }
            }, 4 * 60_000L)
        }

        // Hourly background update checker on a daemon thread.
        webBundleThread = Thread {
            val updater = WebBundleUpdater(webBundleStore, BuildConfig.VERSION_CODE, WebViewSetup.readBakedWebVersion(this))
            // The first check runs as soon as the thread starts, then once an hour. The interrupt
            // from onDestroy only ends the loop while it is sleeping.
            while (!isDestroyed && !isFinishing) {
                updater.checkOnce()
                try { Thread.sleep(60 * 60_000L) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; name = "web-bundle-updater"; start() }
    }

    /**
     * Property initializers run at construction, before onCreate, so this handler and the launcher
     * below already exist when onCreate uses them. The launcher must be registered this early
     * because result launchers cannot be registered once the activity is started.
     */
    private val webBundleConfirmTimeout = Handler(Looper.getMainLooper())
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { maybePromptOverlay() }
    private var overlayDialog: AlertDialog? = null
    /**
     * Kept per instance, so a recreated activity may prompt again.
     */
    private var overlayResolvedThisInstance = false

    override fun onResume() {
        super.onResume()
        // Re-check the overlay permission on every resume; returning from the Settings screen lands here.
        maybePromptOverlay()
    }

    /**
     * Delegates to [OverlayPermissionGate.maybePrompt], tracking the dialog and whether the prompt
     * was resolved for this activity instance.
     */
    private fun maybePromptOverlay() {
        OverlayPermissionGate.maybePrompt(
            activity = this,
            launcher = overlayPermissionLauncher,
            isDialogShowing = { overlayDialog?.isShowing == true },
            hasResolvedThisInstance = { overlayResolvedThisInstance },
            onDialogCreated = { overlayDialog = it },
            onResolved = { overlayResolvedThisInstance = true },
        )
    }

    private fun startNativeHeartbeatWatchdog() {
        lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                // The delay comes first, so the first check runs 60 s after start.
                delay(60_000L)
                // While an update pause is in effect, keep the task in the background.
                val now = System.currentTimeMillis()
                // The pause check comes before the age check, so no recreate happens while paused.
                // Heartbeat age keeps growing during a pause, so the first check after it ends may
                // fire the watchdog.
                if (now < (application as PlayerApp).updatePauseUntil.get()) {
                    moveTaskToBack(true)
                    continue
                }
                val ageMs = System.currentTimeMillis() - lastHeartbeatAt.get()
                // Strictly greater and polled every minute. With a heartbeat at t=0, checks at 60,
                // 120 and 180 s pass (180000 is not > 180000), and the one at 240 s fires. A stall
                // is caught 3 to 4 minutes after the last heartbeat.
                if (ageMs > HeartbeatWatchdog.STALE_THRESHOLD_MS) {
                    offlineErrorLog.logAlways(
                        category = "native_heartbeat_watchdog_fired",
                        message = "ageMs=$ageMs",
                        detail = mapOf("ageMs" to ageMs),
                    )
                    recreate()
                    // recreate() tears this activity down. Returning stops the loop from asking
                    // for a second recreate before the scope is cancelled.
                    return@launch
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is fed to the detector, so each press counts once. The event still goes
        // to super, so keys keep reaching the WebView.
        if (event.action == KeyEvent.ACTION_DOWN && konamiDetector.onKey(event.keyCode)) {
            AdminGestureDialog.show(this, deviceInfoRepository)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Flush cookies to disk so a force-stop doesn't lose them.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Flush cookies before destroying the WebView.
        CookieManager.getInstance().flush()
        // Stop the background update thread and cancel the confirm watchdog.
        webBundleThread?.interrupt()
        webBundleConfirmTimeout.removeCallbacksAndMessages(null)
        // Released only when held, and the field is nulled so a repeat teardown does nothing.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        overlayDialog?.takeIf { it.isShowing }?.dismiss()
        overlayDialog = null
        exoPlayerHost.release()
        // The player is released before the WebView it overlays is destroyed. Cookies were flushed
        // above while the WebView still existed.
        webView.destroy()
        super.onDestroy()
    }

    private var webBundleThread: Thread? = null

    private fun resolveFlavor(): String = BuildConfig.FLAVOR

    private fun resolveStartUrl(): String {
        // Dev URL when set, otherwise the bundle that the asset loader serves.
        return (application as PlayerApp).devUrl ?: WebViewSetup.START_URL
    }
}
