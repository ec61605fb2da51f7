package io.obnotro.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Stitches gates on the playstore flavor and (optionally) starts
 * [MainActivity]. Gate evaluation lives in [decide]; this object is just
 * the Android-side glue.
 */
object AutoStartLauncher {
    /**
     * Pure-ish gate evaluator. All Android-state lookups are pre-computed by
     * the caller and passed in.
     *
     * On any flavor other than playstore, auto-start is skipped with the
     * reason `kiosk`.
     */
    fun decide(
        flavor: String,
        autostartEnabled: Boolean,
        wizardComplete: Boolean,
        canDrawOverlays: Boolean,
        isForeground: Boolean,
        isFireOs: Boolean,
    ): AutoStartDecision {
        // The gates run in order and the first failure names the reason. For example, a disabled
        // Fire OS device reports "disabled", not "fire_os".
        if (flavor != "playstore")        return AutoStartDecision(launch = false, skipReason = "kiosk")
        if (!autostartEnabled)            return AutoStartDecision(launch = false, skipReason = "disabled")
        if (isFireOs)                     return AutoStartDecision(launch = false, skipReason = "fire_os")
        if (!wizardComplete)              return AutoStartDecision(launch = false, skipReason = "wizard_incomplete")
        if (!canDrawOverlays)             return AutoStartDecision(launch = false, skipReason = "no_overlay")
        if (isForeground)                 return AutoStartDecision(launch = false, skipReason = "foreground")
        return AutoStartDecision(launch = true, skipReason = "none")
    }

    /** Amazon check is case-insensitive (Build.MANUFACTURER "Amazon" vs "amazon"). */
    fun isFireOs(manufacturer: String): Boolean =
        manufacturer.equals("Amazon", ignoreCase = true)

    /**
     * Best-effort launch. Logs on failure but never throws. Uses
     * FLAG_ACTIVITY_NEW_TASK + REORDER_TO_FRONT.
     */
    fun launch(context: Context) {
        // NEW_TASK is needed to start an activity from a non-activity context. REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking another.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        try {
            context.startActivity(intent)
        } catch (t: Throwable) {
            Log.e("AutoStartLauncher", "launch failed", t)
        }
    }

    /**
     * Top-level orchestrator: read Android state, decide, log, launch.
     *
     * - The trigger label is stored in the autostart log but otherwise unused.
     * - The flavor is supplied here, NOT inside [decide], so the pure path
     *   can be tested with any flavor.
     */
    fun attempt(app: PlayerApp, trigger: String) {
        val enabled = AutostartPrefs.isEnabled(app)
        val wizardDone = WizardState.isComplete(app)
        val overlay = Settings.canDrawOverlays(app)
        val foreground = app.isMainActivityForeground.get()
        // Falls back to an empty string if MANUFACTURER is null, which counts as not Fire OS.
        val fireOs = isFireOs(Build.MANUFACTURER ?: "")
        val decision = decide(
            flavor = BuildConfig.FLAVOR,
            autostartEnabled = enabled,
            wizardComplete = wizardDone,
            canDrawOverlays = overlay,
            isForeground = foreground,
            isFireOs = fireOs,
        )
        // The decision is recorded before launching and whether or not it launches, so skipped
        // attempts also appear in the log.
        AutostartLog.record(
            context = app,
            trigger = trigger,
            launched = decision.launch,
            skipReason = decision.skipReason,
        )
        if (decision.launch) launch(app)
    }
}
