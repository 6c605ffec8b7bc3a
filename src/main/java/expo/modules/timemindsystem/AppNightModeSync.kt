/*
 * Turns an appearance string into a night-mode constant and applies it, choosing the API by SDK
 * level. apply picks the matching resolver and returns false for any string other than "system",
 * "light" or "dark". On Android 11 and below it runs the AppCompat change on the main thread,
 * either directly or through a posted Runnable.
 */
package expo.modules.timemindsystem

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate

/**
 * Maps appearance mode strings ("system", "light", "dark") onto the platform night-mode contract.
 *
 * - Android 12+: [UiModeManager.setApplicationNightMode]
 *   (`MODE_NIGHT_NO` / `MODE_NIGHT_YES` / `MODE_NIGHT_AUTO`).
 * - Android 11 and below: AppCompat's [AppCompatDelegate.setDefaultNightMode]
 *   (`MODE_NIGHT_NO` / `MODE_NIGHT_YES` / `MODE_NIGHT_FOLLOW_SYSTEM`).
 */
internal object AppNightModeSync {
  /** Appearance values mapped onto night-mode constants. */
  internal fun resolveApi31Mode(mode: String): Int? = when (mode) {
    "system" -> UiModeManager.MODE_NIGHT_AUTO
    "light" -> UiModeManager.MODE_NIGHT_NO
    "dark" -> UiModeManager.MODE_NIGHT_YES
    else -> null
  }

  /**
   * Accepts the same three strings as resolveApi31Mode but returns AppCompat constants, so
   * "system" becomes FOLLOW_SYSTEM here instead of AUTO.
   */
  internal fun resolveCompatMode(mode: String): Int? = when (mode) {
    "system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    "light" -> AppCompatDelegate.MODE_NIGHT_NO
    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
    else -> null
  }

  /**
   * Applies the night mode for [mode]. Returns false for unknown values. Never throws.
   */
  fun apply(context: Context, mode: String): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val night = resolveApi31Mode(mode) ?: return false
        val uiModeManager =
            context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                ?: return false
        uiModeManager.setApplicationNightMode(night)
        true
      } else {
        val compat = resolveCompatMode(mode) ?: return false
        // setDefaultNightMode must be invoked on the main thread; post to be safe.
        val runnable = Runnable {
          try {
            // Skips the call when that mode is already the default, so repeating the same value
            // changes nothing.
            if (AppCompatDelegate.getDefaultNightMode() != compat) {
              AppCompatDelegate.setDefaultNightMode(compat)
            }
          } catch (e: Throwable) {
          }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
          runnable.run()
        } else {
          Handler(Looper.getMainLooper()).post(runnable)
        }
        // True here means the change ran or was queued on the main looper, not that it has already
        // taken effect.
        true
      }
    } catch (e: Throwable) {
      // Any throw from the service lookup or the night-mode calls becomes false.
      false
    }
  }
}
