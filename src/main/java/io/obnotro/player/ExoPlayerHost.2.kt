package io.obnotro.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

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
