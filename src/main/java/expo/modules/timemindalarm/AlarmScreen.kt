/*
 * Decides whether an alarm may use a full-screen screen and which ringing alarm that screen should
 * show.
 */
package expo.modules.timemindalarm

import android.os.Build

internal fun fullScreenAlarmAllowed(
  sdkInt: Int,
  declared: Boolean,
  canUseFullScreenIntent: () -> Boolean,
): Boolean = declared && (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || canUseFullScreenIntent())

/**
 * Each predicate is tried in order. Returns the first item matching the earliest predicate that
 * matches anything, else the last item, or null when nothing is ringing.
 */
internal fun <T> screenAlarm(
  ringing: List<T>,
  vararg preferred: (T) -> Boolean,
): T? = preferred.firstNotNullOfOrNull { predicate -> ringing.firstOrNull(predicate) } ?: ringing.lastOrNull()
