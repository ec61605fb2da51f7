package io.obnotro.player

import android.app.Activity
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * Configures the WebView to load the baked-or-cached web bundle through a
 * Chrome-like https origin (WebViewAssetLoader).
 */
object WebViewSetup {
    const val ASSET_HOST = "assets.player.example"
    const val START_URL = "https://$ASSET_HOST/assets/web/index.html"
    private const val TAG = "ObnotroWebView"

    // Up to 3 retries with linear backoff (5s/10s/15s) for transient network loads.
    private const val MAX_MAIN_FRAME_RETRIES = 3
    private const val RETRY_BASE_DELAY_MS = 5_000L

    fun configure(
        activity: Activity,
        webView: WebView,
        hardwareHealth: HardwareHealth,
        webBundleStore: WebBundleStore
    ) {
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler(
                "/assets/",
                WebBundlePathHandler(
                    webBundleStore,
                    WebViewAssetLoader.AssetsPathHandler(activity)
                )
            )
            .build()

        // Accept cookies — WebView doesn't by default.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting and must be enabled on this instance
        // separately.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Media may start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
        }

        // Retries are posted to the main looper, the thread WebViewClient callbacks run on.
        val mainHandler = Handler(Looper.getMainLooper())

        webView.webViewClient = object : WebViewClient() {
            // Consecutive main-frame load failures in the current retry burst.
            // Reset when a page on the asset host finishes loading, and capped
            // at MAX_MAIN_FRAME_RETRIES so a dead backend stays on the cached
            // UI instead of retrying forever.
            private var mainFrameRetryCount = 0

            // A null response lets the WebView fetch the request from the network as usual.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                val code = error?.errorCode
                val desc = error?.description
                val url = request?.url
                Log.w(TAG, "WebView error: code=$code desc=$desc url=$url")
                // Auto-retry only main-frame failures, then stop — see
                // mainFrameRetryCount above. Sub-resource errors stay log-only
                // (logged above) and never reload the whole document. WebViewClient
                // callbacks run on the main thread, so no synchronization needed.
                if (request?.isForMainFrame == true) {
                    if (mainFrameRetryCount >= MAX_MAIN_FRAME_RETRIES) {
                        Log.e(TAG, "Main-frame load failed after $MAX_MAIN_FRAME_RETRIES retries; staying on the cached UI")
                        return
                    }
                    mainFrameRetryCount++
                    val delay = RETRY_BASE_DELAY_MS * mainFrameRetryCount
                    Log.w(TAG, "Main-frame load failed (attempt $mainFrameRetryCount/$MAX_MAIN_FRAME_RETRIES), retrying in ${delay}ms")
                    mainHandler.postDelayed({ view?.reload() }, delay)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Any page on the asset host finishing to load resets the
                // counter, so a later outage gets the full 3 attempts again.
                if (url?.startsWith("https://$ASSET_HOST") == true) mainFrameRetryCount = 0
            }

            override fun onReceivedSslError(view: WebView?, sslHandler: SslErrorHandler?, error: SslError?) {
                Log.w(TAG, "WebView SSL error: $error")
                // Every SSL error is counted and the load cancelled, so the page never proceeds
                // past a certificate problem.
                hardwareHealth.sslErrorCount++
                sslHandler?.cancel()
            }

            // Renderer crash / OOM-kill. Without this, the app freezes on the
            // last painted frame (looks hung). Recreate the Activity so a fresh
            // renderer re-inits. Return true = crash handled (do not crash the
            // app process).
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                Log.e(TAG, "WebView renderer gone (didCrash=${detail?.didCrash()}), recreating activity")
                // Recreation is skipped for a finishing or destroyed activity. True is still
                // returned, so the process survives either way.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.recreate()
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                val level = message?.messageLevel()
                val msg = message?.message()
                val src = message?.sourceId()
                val line = message?.lineNumber()
                Log.d(TAG, "[$level] $msg ($src:$line)")
                // Returning true suppresses WebView's own console logging, so each message is
                // logged once under TAG.
                return true
            }
        }
    }

    /** Baked bundle version from assets/web/web-version (non-numeric/missing → -1). */
    fun readBakedWebVersion(activity: Activity): Long = try {
        // The text is trimmed so a trailing newline still parses. -1 sorts below any real version
        // when compared.
        activity.assets.open("web/web-version").bufferedReader().use { it.readText() }
            .trim().toLongOrNull() ?: -1L
    } catch (_: Throwable) { -1L }
}
