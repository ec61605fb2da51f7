package io.obnotro.player

import android.os.SystemClock
import android.view.KeyEvent

/**
 * Detects the classic Konami Up/Up/Down/Down/Left/Right/Left/Right secret-
 * menu sequence from a stream of [KeyEvent] keyCodes. [onKey] takes a
 * plain Int and the clock is injectable, so the state machine
 * (progression, wrong-input reset, wrong-input re-arm, timeout reset)
 * can be exercised without real key events.
 *
 * A successful match resets internal state (so the detector is reusable
 * for repeated activations) and returns true exactly once. Any other key
 * event restarts progress: it counts as the first input of a fresh
 * attempt if it matches the first key of the sequence, otherwise it
 * clears progress entirely.
 */
class KonamiSequenceDetector(
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
    private val timeoutMs: Long = 5000L
) {
    private val secret = intArrayOf(
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT
    )

    private var index = 0
    private var lastEventMs = 0L

    /**
     * @return true exactly once when the full sequence has just been
     *   completed; false otherwise (including after a wrong input).
     */
    fun onKey(keyCode: Int): Boolean {
        val now = clock()
        // A gap longer than timeoutMs since the previous key discards partial progress before this
        // key is judged. The gap is measured between any two keys, not from the start of the
        // attempt.
        if (now - lastEventMs > timeoutMs) {
            index = 0
        }
        lastEventMs = now

        if (keyCode == secret[index]) {
            index++
            if (index == secret.size) {
                // Resetting on success lets the same detector fire again for the next full
                // sequence.
                index = 0
                return true
            }
        } else {
            // A wrong key that equals the first secret key starts a new attempt at index 1 instead
            // of 0.
            index = if (keyCode == secret[0]) 1 else 0
        }
        return false
    }
}
