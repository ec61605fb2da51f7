package io.obnotro.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import org.json.JSONObject
import kotlin.math.abs

/**
 * Hardware health snapshot: free storage, storage-write errors, RTC drift,
 * uptime and SSL error count.
 *
 * The counters start at 0 on process restart and are not cleared when a
 * snapshot is taken.
 */
class HardwareHealth(private val context: Context) {

    /**
     * Storage-write errors counted by this process since launch. `@Volatile`
     * so other threads can update it without holding a lock.
     */
    @Volatile
    var storageWriteErrorsSinceReboot: Int = 0

    /**
     * The RTC drift check uses [android.os.SystemClock.currentNetworkTimeClock]
     * when the API allows it (33+); on older builds (or when the network clock
     * is unavailable) we report `-1` to distinguish "unsupported" from a true 0-drift.
     */
    @Volatile
    var sslErrorCount: Int = 0

    fun snapshot(): JSONObject {
        // Free bytes on the data partition, where app files are stored.
        val storage = StatFs(Environment.getDataDirectory().path).availableBytes
        val rtcDriftMs = computeRtcDriftMs()
        // Time since boot, including deep sleep, not since process start.
        val uptimeMs = SystemClock.elapsedRealtime()
        return JSONObject()
            .put("storageFreeBytes", storage)
            .put("storageWriteErrorsSinceReboot", storageWriteErrorsSinceReboot)
            .put("rtcDriftMs", rtcDriftMs)
            .put("uptimeMs", uptimeMs)
            .put("sslErrorCount", sslErrorCount)
    }

    @SuppressLint("NewApi")
    private fun computeRtcDriftMs(): Long {
        // Below API 33 the network clock API does not exist; -1 marks "unsupported".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return -1L
        return try {
            val networkClock = SystemClock.currentNetworkTimeClock()
            val networkTime = networkClock.millis()
            val rtcWallClock = System.currentTimeMillis()
            // The sign is dropped: network 1,000 and RTC 1,500 both report 500, as does the
            // reverse.
            abs(networkTime - rtcWallClock)
        } catch (_: Throwable) {
            // currentNetworkTimeClock throws if no network time is available.
            -1L
        }
    }
}
