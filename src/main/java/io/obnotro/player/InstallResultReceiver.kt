/*
 * Turns the installer's answer for a committed session into a confirmation screen or an "ota"
 * audit event; only a pending-user-action status opens the system's confirmation intent, and every
 * other status is recorded with its message.
 */
package io.obnotro.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the outcome of the PackageInstaller session that [ApkInstaller] commits. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as failure, which OtaAudit keeps even while online.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Without device owner rights the system asks the user to confirm.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver's context is not an activity, so starting one needs a new task.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        OtaAudit.event(
            context,
            "install_result",
            mapOf("status" to status, "message" to message),
            status != PackageInstaller.STATUS_SUCCESS,
        )
    }
}
