package io.obnotro.player

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import java.io.File
import java.io.IOException

private const val TAG = "ObnotroExoCache"
private const val CACHE_DIR_NAME = "exoplayer-cache"
/**
 * 250 MiB, i.e. 250 × 1024 × 1024 = 262,144,000 bytes.
 */
private const val CACHE_MAX_BYTES = 250L * 1024 * 1024

/* The ExoPlayer disk cache, capped at CACHE_MAX_BYTES. Held as a
 * process-wide singleton because Media3 throws IllegalStateException if
 * two SimpleCache instances open the same directory. */
private var sharedCache: SimpleCache? = null

/** Returns the shared SimpleCache, creating it on first use. */
internal fun ensureCache(context: Context): SimpleCache {
    // Reuses the open instance so the directory is opened only once per process.
    sharedCache?.let { return it }
    // Lives under filesDir, which the system does not purge the way it purges cacheDir; the
    // evictor alone bounds its size.
    val cacheDir = File(context.filesDir, CACHE_DIR_NAME)
    val evictor = LeastRecentlyUsedCacheEvictor(CACHE_MAX_BYTES)
    val databaseProvider = StandaloneDatabaseProvider(context)
    return SimpleCache(cacheDir, evictor, databaseProvider).also { sharedCache = it }
}

/**
 * Computes a (sx, sy) scale that fits video content, including content with
 * non-square pixels, into a view at the correct display aspect ratio.
 *
 * @param viewWidth/viewHeight in pixels (px, not density-independent)
 * @param videoWidth/videoHeight — the buffer dimensions reported by the
 *   decoder (the width/height BEFORE pixel-aspect application)
 * @param pixelAspect — width-per-height ratio of a single pixel; equals
 *   1.0 for square-pixel formats
 * @return a Pair (scaleX, scaleY). When any dimension is <= 0 returns
 *   (1f, 1f). When the visible aspect exceeds the view aspect, returns
 *   (1f, viewAspect/visibleAspect) — vertical letterbox. Otherwise
 *   returns (visibleAspect/viewAspect, 1f) — horizontal pillarbox.
 */
fun computeVideoFitScale(
    viewWidth: Int,
    viewHeight: Int,
    videoWidth: Int,
    videoHeight: Int,
    pixelAspect: Float,
): Pair<Float, Float> {
    // Guards the divisions below from zero or negative sizes.
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
        return 1f to 1f
    }
    // Example: a 720x576 buffer with pixelAspect 16/15 gives 768/576 ≈ 1.333; in a 1920x1080 view
    // (≈1.778) the result is (0.75, 1f).
    val visibleAspect = (videoWidth * pixelAspect) / videoHeight
    val viewAspect = viewWidth.toFloat() / viewHeight.toFloat()
    return if (visibleAspect > viewAspect) {
        1f to (viewAspect / visibleAspect)
    } else {
        (visibleAspect / viewAspect) to 1f
    }
}

/**
 * Plays muxed MP4 video through ExoPlayer backed by a disk cache, and
 * precaches URLs into that cache.
 */
class ExoPlayerHost(
    private val activity: Activity,
    private val offlineErrorLog: OfflineErrorLog? = null,
) {

    private var container: FrameLayout? = null
    private var videoView: TextureView? = null
    private var player: ExoPlayer? = null

    // Last reported video size — source of truth for aspect-preserving
    // fit (see applyVideoFit()). onVideoSizeChanged keeps this current;
    // applyVideoFit re-runs whenever either it or the view size changes.
    private var lastVideoSize: VideoSize? = null

    private var onCompleteCallback: ((String?) -> Unit)? = null

    /**
     * Disk cache. Lazy — only instantiated when a precache or play
     * actually fires.
     */
    private val cache: SimpleCache by lazy { ensureCache(activity.applicationContext) }

    /**
     * The plain HttpDataSource is the upstream for both play and precache;
     * cache misses on play fall through to a network fetch.
     */
    private val httpFactory: DefaultHttpDataSource.Factory by lazy {
        // Cross-protocol redirects let an http URL redirect to https and back; connect gives up
        // after 15 s, and a stalled read after 30 s.
        DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)
    }

    private val playDataSourceFactory: DataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    private val precacheDataSourceFactory: DataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpFactory)
    }

    // Cache-only data-source for [play]'s cache-only mode. The upstream
    // throws an IOException on open(), so any cache miss surfaces to
    // ExoPlayer as an error instead of reaching the network.
    private val cacheOnlyDataSourceFactory: DataSource.Factory by lazy {
        val upstream = DataSource.Factory {
            object : DataSource {
                /**
                 * Every open() fails, so CacheDataSource can only serve spans already on disk;
                 * read() is reached only if open() succeeded.
                 */
                override fun open(dataSpec: DataSpec): Long =
                    throw IOException("cache-only play mode: upstream forbidden")
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                    throw IllegalStateException("cache-only play mode")
                override fun addTransferListener(transferListener: TransferListener) {}
                override fun close() {}
                override fun getUri(): Uri? = null
            }
        }
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
    }

    private val cacheOnlyMediaSourceFactory: ProgressiveMediaSource.Factory by lazy {
        ProgressiveMediaSource.Factory(cacheOnlyDataSourceFactory)
    }

    private val mediaSourceFactory: MediaSource.Factory by lazy {
        // Non-cache-only play goes through the cache-backed factory, which also applies the item's
        // clipping configuration.
        DefaultMediaSourceFactory(activity).setDataSourceFactory(playDataSourceFactory)
    }

    fun attach(container: FrameLayout) {
        this.container = container
    }

    /**
     * @param url        URL of the muxed MP4 variant.
     * @param durationMs Playable duration used as the clipping end bound.
     *                   `0L` means "no clipping".
     * @param cacheOnly  When `true`, refuse to fetch from upstream — cache
     *                   hits serve normally; cache misses surface as a
     *                   player error.
     */
    fun play(url: String, durationMs: Long, cacheOnly: Boolean, onComplete: (String?) -> Unit) {
        val parent = container
            ?: error("ExoPlayerHost.attach() must be called before play()")

        // Player and view work must run on the UI thread; the attach() check above throws on the
        // caller's thread before this is posted.
        activity.runOnUiThread {
            // -1 means the cache holds no recorded length for this URL; cachedLen is then reported
            // as 0.
            val metaLen = cache.getContentMetadata(url).get(
                ContentMetadata.KEY_CONTENT_LENGTH, -1L,
            )
            // Counts contiguous cached bytes from offset 0 up to metaLen; a gap stops the count
            // short of metaLen.
            val cachedLen = if (metaLen > 0) cache.getCachedLength(url, 0, metaLen) else 0L
            Log.d(
                TAG,
                "play() url=$url durationMs=$durationMs cacheOnly=$cacheOnly " +
                    "metaLen=$metaLen cachedLen=$cachedLen cacheSpace=${cache.cacheSpace}",
            )
            offlineErrorLog?.logIfOffline(
                category = "play_called",
                message = "url=$url cacheOnly=$cacheOnly",
                detail = mapOf(
                    "metaLen" to metaLen,
                    "cachedLen" to cachedLen,
                    "cacheSpace" to cache.cacheSpace,
                    "durationMs" to durationMs,
                    "cacheOnly" to cacheOnly,
                ),
            )
            ensurePlayer(parent)
            // The previous caller's callback is notified once the new
            // playback has been set up.
            val previousCallback = onCompleteCallback
            onCompleteCallback = onComplete

            player!!.stop()
            player!!.clearMediaItems()

            val baseItem = MediaItem.fromUri(url)
            // Zero or negative durations both play the whole item unclipped.
            val playableItem = if (durationMs > 0) {
                MediaItem.Builder()
                    .setUri(url)
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setEndPositionMs(durationMs)
                            .build()
                    )
                    .build()
            } else {
                baseItem
            }

            if (cacheOnly) {
                // Build the ProgressiveMediaSource directly so it can be
                // wrapped in ClippingMediaSource, ending at durationMs.
                val rawSource = cacheOnlyMediaSourceFactory.createMediaSource(baseItem)
                val finalSource = if (durationMs > 0) {
                    // ClippingMediaSource takes microseconds, so the millisecond bound is scaled
                    // by 1000; durationMs = 5_000 ends the clip at 5_000_000 µs.
                    ClippingMediaSource(rawSource, 0L, durationMs * 1000L)
                } else {
                    rawSource
                }
                player!!.setMediaSource(finalSource)
            } else {
                player!!.setMediaItem(playableItem)
            }
            player!!.prepare()
            player!!.playWhenReady = true
            // The view stays hidden until STATE_READY makes it visible, so nothing from the
            // previous item shows while the new one buffers.
            videoView!!.visibility = View.GONE
            // Playback was replaced, so the previous caller gets null, the same value as a normal
            // completion. The callback was swapped before stop(), so this is the only report that
            // caller receives.
            previousCallback?.invoke(null)
        }
    }

    /**
     * Pre-caches the entire content of [url] into the disk cache on a
     * background thread. Returns early if the bytes are already there.
     */
    fun precache(url: String, onComplete: (Boolean, String?) -> Unit) {
        Thread {
            try {
                val cacheDs = precacheDataSourceFactory.createDataSource() as CacheDataSource
                val spec = DataSpec(Uri.parse(url))

                // Early short-circuit: if the cache already records the
                // full content length for this URL and holds all of it,
                // return success without invoking CacheWriter.
                val entryLen = cache.getContentMetadata(url).get(
                    ContentMetadata.KEY_CONTENT_LENGTH, -1
                )
                if (entryLen > 0) {
                    val cached = cache.getCachedLength(url, 0, entryLen)
                    // Only a fully present body short-circuits; a partial entry falls through so
                    // CacheWriter fetches just the missing ranges.
                    if (cached == entryLen) {
                        Log.d(
                            TAG,
                            "precache short-circuit: $url already cached ($cached bytes)"
                        )
                        // Every onComplete in precache runs on this background thread, not the UI
                        // thread.
                        onComplete(true, null)
                        return@Thread
                    }
                    Log.d(
                        TAG,
                        "precache partial-on-entry: $url cached=$cached " +
                            "expected=$entryLen — letting CacheWriter fill gaps"
                    )
                }

                var lastContentLength: Long = -1
                var lastBytesCached: Long = 0
                // requestLength is -1 while the length is unknown. Both are kept only for the
                // fallback check and the log below.
                val listener = CacheWriter.ProgressListener { requestLength, bytesCached, _ ->
                    lastContentLength = requestLength
                    lastBytesCached = bytesCached
                }
                // CacheWriter needs a CacheDataSource, which is why the cast above is required; a
                // null buffer lets it allocate its own. cache() blocks this thread until the body
                // is written or fails.
                val writer = CacheWriter(cacheDs, spec, /* temporaryBuffer = */ null, listener)
                writer.cache()

                // The on-disk cache state decides whether the body is
                // complete, not the return of cache().
                val expectedLen = cache.getContentMetadata(url).get(
                    ContentMetadata.KEY_CONTENT_LENGTH, -1
                )
                val actuallyCached =
                    if (expectedLen > 0) cache.getCachedLength(url, 0, expectedLen) else 0L
                Log.d(
                    TAG,
                    "precache cache() returned: url=$url " +
                        "lastReqLen=$lastContentLength lastBytes=$lastBytesCached " +
                        "metaContentLen=$expectedLen cachedLen=$actuallyCached"
                )

                // With a recorded length, the on-disk count alone decides; 900 cached of 1_000
                // expected is "partial".
                if (expectedLen > 0 && actuallyCached == expectedLen) {
                    // Content-length known and satisfied — healthy.
                    onComplete(true, null)
                } else if (expectedLen > 0 && actuallyCached < expectedLen) {
                    // Truncated body. Do not report as healthy.
                    offlineErrorLog?.logIfOffline(
                        category = "precache_partial",
                        message = "incomplete_on_disk",
                        detail = mapOf(
                            "url" to url,
                            "cached" to actuallyCached,
                            "expected" to expectedLen,
                        ),
                    )
                    onComplete(false, "partial")
                } else if (lastContentLength > 0 && lastBytesCached < lastContentLength) {
                    // Content-length unknown but the writer streamed
                    // fewer bytes than it asked for. Same outcome —
                    // mark partial.
                    offlineErrorLog?.logIfOffline(
                        category = "precache_partial",
                        message = "incomplete_no_metadata",
                        detail = mapOf(
                            "url" to url,
                            "cached" to lastBytesCached,
                            "expected" to lastContentLength,
                        ),
                    )
                    onComplete(false, "partial")
                } else {
                    // Completeness can't be disproved; trust the cache.
                    onComplete(true, null)
                }
            } catch (e: IOException) {
                // Out-of-space failures are recognised only by "ENOSPC" in the message and take
                // precedence over the network check.
                val isStorage = (e.message ?: "").contains("ENOSPC")
                val errType = when {
                    isStorage -> "storage"
                    // Only unknown-host and socket-timeout errors count as "network"; any other
                    // IOException is "unknown".
                    e is java.net.UnknownHostException || e is java.net.SocketTimeoutException -> "network"
                    else -> "unknown"
                }
                offlineErrorLog?.logIfOffline(
                    category = "precache_error",
                    message = errType,
                    detail = mapOf(
                        "url" to url,
                        "message" to (e.message ?: ""),
                    ),
                )
                onComplete(false, errType)
            } catch (e: Exception) {
                // Non-IO failures are reported as "unknown" with the
                // exception class name.
                offlineErrorLog?.logIfOffline(
                    category = "precache_error",
                    message = "unknown",
                    detail = mapOf(
                        "url" to url,
                        "message" to (e.message ?: ""),
                        "exception" to e.javaClass.simpleName,
                    ),
                )
                // Non-IO failures still end with exactly one onComplete(false, ...), so callers
                // always get an answer.
                onComplete(false, "unknown")
            }
        }.start()
    }

    private fun ensurePlayer(parent: FrameLayout) {
        // The player and its TextureView are created once, inside the first container passed here;
        // later calls reuse them.
        if (player != null) return

        // Pass the cache-backed [mediaSourceFactory] explicitly.
        val p = ExoPlayer.Builder(activity)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        p.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Track the decoded frame dims so applyVideoFit() can
                // compute the scale matching the stream's aspect.
                lastVideoSize = videoSize
                applyVideoFit()
            }

            override fun onPlaybackStateChanged(state: Int) {
                val stateName = when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                Log.d(TAG, "onPlaybackStateChanged: state=$state (1=IDLE, 2=BUFFERING, 3=READY, 4=ENDED)")
                offlineErrorLog?.logIfOffline(
                    category = "playback_state",
                    message = "state=$state",
                    detail = mapOf("stateName" to stateName),
                )
                when (state) {
                    Player.STATE_READY -> {
                        videoView?.visibility = View.VISIBLE
                    }
                    Player.STATE_ENDED -> {
                        videoView?.visibility = View.GONE
                        // The callback is cleared after its single call, so a later ENDED or error
                        // cannot report the same playback twice.
                        onCompleteCallback?.invoke(null)
                        onCompleteCallback = null
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.d(TAG, "onPlayerError: errorCode=${error.errorCode} errorCodeName=${error.errorCodeName} message=${error.message}")
                videoView?.visibility = View.GONE
                // Map ExoPlayer error codes into our service-layer
                // reason vocabulary.
                val isNetwork = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION
                val isDecode = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                val isNotFound = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                // Order matters only for readability; each code matches at most one group, and
                // codes outside all three become "unknown".
                val reason = when {
                    isNetwork -> "network"
                    isDecode -> "decode"
                    isNotFound -> "not_found"
                    else -> "unknown"
                }
                // Persist the classified reason regardless of connectivity.
                offlineErrorLog?.logAlways(
                    category = "play_error",
                    message = reason,
                    detail = mapOf(
                        "rawErrorCode" to error.errorCode,
                        "message" to (error.message ?: ""),
                    ),
                )
                // Errors consume the callback just like ENDED, so a playback reports either an
                // error reason or null, never both.
                onCompleteCallback?.invoke(reason)
                onCompleteCallback = null
            }
        })

        player = p
        p.volume = 0f  // Video plays muted.

        val tv = TextureView(activity).apply {
            visibility = View.GONE
        }
        videoView = tv
        // Re-apply the fit whenever the view is laid out again.
        tv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyVideoFit() }
        parent.addView(
            tv,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
        // setVideoTextureView wires the TextureView's surface as the
        // player's video output once the surface becomes available.
        p.setVideoTextureView(tv)
    }

    /**
     * Applies a transform matrix to [videoView] so the decoded video is
     * scaled to the view while preserving its aspect ratio. Called from
     * [onVideoSizeChanged] and whenever the view is laid out.
     */
    private fun applyVideoFit() {
        val tv = videoView ?: return
        val size = lastVideoSize ?: return
        val viewW = tv.width
        val viewH = tv.height
        // Without a laid-out view or a known frame size there is nothing to scale against; the
        // next size or layout event retries.
        if (viewW <= 0 || viewH <= 0 || size.width <= 0 || size.height <= 0) return

        // A non-positive pixel aspect ratio is treated as square pixels.
        val par = if (size.pixelWidthHeightRatio > 0f) size.pixelWidthHeightRatio else 1f

        // Returns the x and y scale factors applied about the view centre below.
        val (sx, sy) = computeVideoFitScale(viewW, viewH, size.width, size.height, par)

        val matrix = Matrix()
        // setScale sets the scale around (pivotX, pivotY). We pivot at the
        // image centre so the image stays centred after scaling.
        matrix.setScale(sx, sy, viewW / 2f, viewH / 2f)
        tv.setTransform(matrix)
        tv.invalidate()
    }

    /**
     * Detaches the player from the video surface and releases all
     * ExoPlayer resources.
     */
    fun release() {
        // Detach the video TextureView from the player first so the player
        // doesn't try to write to a destroyed surface mid-release.
        player?.clearVideoTextureView(videoView)
        // After release, player and videoView are null and the view has left its container, so a
        // later play() builds a fresh player and the only view.
        videoView?.let { (it.parent as? FrameLayout)?.removeView(it) }
        player?.release()
        player = null
        videoView = null
        onCompleteCallback = null
    }

    /** Reports the current disk-cache footprint in bytes. */
    fun cacheBytes(): Long = cache.cacheSpace

    /** True if [url]'s full content is on disk in the cache. */
    fun isFullyCached(url: String): Boolean {
        val expectedLen = cache.getContentMetadata(url).get(
            ContentMetadata.KEY_CONTENT_LENGTH, -1
        )
        // No recorded content length means completeness can't be shown, so this reports false
        // rather than guessing.
        if (expectedLen <= 0) {
            Log.d(TAG, "isFullyCached($url) -> false (no metadata; cacheSpace=${cache.cacheSpace})")
            return false
        }
        val cached = cache.getCachedLength(url, 0, expectedLen)
        // True only when the contiguous bytes from offset 0 equal the recorded length.
        val result = cached == expectedLen
        Log.d(TAG, "isFullyCached($url) -> $result (cached=$cached expected=$expectedLen)")
        return result
    }
}
