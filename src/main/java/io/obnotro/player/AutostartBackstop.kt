package io.obnotro.player

import android.content.Context

/**
 * Autostart backstop hooks; both are no-ops in this build.
 */
object AutostartBackstop {
    fun enqueue(context: Context) {
    }

    /**
     * Empty body; returns immediately without touching the context.
     */
    fun schedulePeriodic(context: Context) {
    }
}
