package io.obnotro.player

/**
 * Result of the auto-start gate evaluation in [AutoStartLauncher.decide].
 *
 * Nothing here touches Android, so the truth table is unit-testable on the
 * JVM. [skipReason] names the first failing gate, or "none" when launching.
 */
data class AutoStartDecision(val launch: Boolean, val skipReason: String)
