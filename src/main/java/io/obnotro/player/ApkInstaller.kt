/*
 * Installs an APK by streaming it into a new full-install package installer session and committing
 * it. The outcome is delivered later as a broadcast to InstallResultReceiver rather than returned.
 * Errors after the session is opened are logged, recorded through OtaAudit and end with the
 * session abandoned; errors from creating or opening the session propagate to the caller.
 */
package io.obnotro.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Silently installs a downloaded APK via [PackageInstaller].
 */
object ApkInstaller {

    private const val TAG = "ObnotroApkInstaller"

    @Throws(IOException::class)
    fun installSilently(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // setInstallReason was added in API 26; guarded via catch-all to be safe.
        try {
            params.setInstallReason(PackageManager.INSTALL_REASON_POLICY)
        } catch (_: Throwable) {
            // Older platform — fall through silently.
        }

        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            // The write is declared with the file's full length and flushed with fsync, so the
            // bytes are persisted before commit.
            FileInputStream(apk).use { input ->
                session.openWrite("obnotro-ota.apk", 0, apk.length()).use { out ->
                    input.copyTo(out, bufferSize = 256 * 1024)
                    session.fsync(out)
                }
            }
            // On Android 12 and later the intent must be mutable so the installer can add its
            // result extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as request code keeps a separate pending intent for each
            // session.
            val pi = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallResultReceiver::class.java),
                flags
            )
            session.commit(pi.intentSender)
            Log.i(TAG, "session $sessionId committed for ${apk.name} (${apk.length()} bytes)")
        } catch (t: Throwable) {
            Log.w(TAG, "install session failed: ${t.message}")
            OtaAudit.event(context, "install_session_error",
                mapOf("message" to (t.message ?: "")), true)
            try {
                session.abandon()
            } catch (_: Throwable) {
            }
        } finally {
            // Runs after either commit or abandon, releasing the session handle in both cases.
            session.close()
        }
    }
}
