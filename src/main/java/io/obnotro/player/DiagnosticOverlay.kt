package io.obnotro.player

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Diagnostic text panel. Three lines:
 *
 *     v{versionName} ({versionCode})
 *     {ip}
 *     {androidId}
 */
class DiagnosticOverlay(context: Context) : AppCompatTextView(context) {

  init {
    textSize = 12f
    setTextColor(Color.WHITE)
    setShadowLayer(1f, 0f, 1f, Color.BLACK)
    setBackgroundResource(R.drawable.overlay_pill)
    setClickable(false)
    // Not focusable or clickable, so it takes no D-pad focus or touches from the views beneath it.
    isFocusable = false
    val p = resources.getDimensionPixelSize(R.dimen.overlay_padding)
    setPadding(p, p, p, p)
  }

  /**
   * Bind to [repo]; refresh text on every state change. Optionally hide
   * after [autoHideMs] from bind time.
   */
  fun bind(repo: DeviceInfoRepository, scope: CoroutineScope, autoHideMs: Long = AUTO_HIDE_MS) {
    // Set at once so the panel is not empty before the collector's first emission.
    text = repo.state.value.formatCompact()

    scope.launch {
      // StateFlow collection never completes and lives until scope is cancelled. Scope must run on
      // the main thread because it sets view text.
      repo.state.collect { info ->
        text = info.formatCompact()
      }
    }

    // Zero or a negative value keeps the panel visible. The timer counts from bind, and nothing
    // shows the panel again.
    if (autoHideMs > 0) {
      scope.launch {
        delay(autoHideMs)
        visibility = View.GONE
      }
    }
  }

  companion object {
    const val AUTO_HIDE_MS = 30_000L
  }
}
