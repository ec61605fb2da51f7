package io.obnotro.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Captures the activity's window as a JPEG data URL. */
class Screenshot(private val activity: Activity) {

    /**
     * Draws on the UI thread: at once when called there, else posted and waited for up to
     * [TIMEOUT_MS]. Null when the window has no size, the wait runs out or drawing fails.
     */
    fun captureSync(): String? {
        if (Looper.myLooper() == Looper.getMainLooper()) return capture()
        val result = AtomicReference<String?>()
        val done = CountDownLatch(1)
        activity.runOnUiThread {
            try {
                result.set(capture())
            } finally {
                done.countDown()
            }
        }
        return if (done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) result.get() else null
    }

    private fun capture(): String? {
        val view = activity.window.decorView
        if (view.width <= 0 || view.height <= 0) return null
        return try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            bitmap.recycle()
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5_000L
        const val JPEG_QUALITY = 80
    }
}
