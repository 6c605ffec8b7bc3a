/*
 * Narrows broadcast actions to boot, package replacement, clock, time zone, locale and exact-alarm
 * permission changes, then runs the supplied reset and refresh steps.
 */
package expo.modules.timemindwidget

import android.app.AlarmManager
import android.content.Intent

internal object WidgetRecoveryWorkflow {
  fun isClockAction(action: String?): Boolean =
    action == Intent.ACTION_TIME_CHANGED ||
      action == Intent.ACTION_TIMEZONE_CHANGED ||
      action == Intent.ACTION_LOCALE_CHANGED

  fun isExactAlarmAccessAction(action: String?): Boolean =
    action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED

  fun recover(
    action: String?,
    resetRetry: () -> Unit,
    refresh: () -> Unit,
    onFailure: (Exception) -> Unit,
  ): Boolean {
    // Boot and app updates also reset the recovery state before refreshing.
    val resumesSystemState = action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED
    // Other actions, including a null action, return false before any lambda is called.
    if (!resumesSystemState && !isClockAction(action) && !isExactAlarmAccessAction(action)) return false
    if (resumesSystemState) {
      try {
        resetRetry()
      } catch (e: Exception) {
        onFailure(e)
      }
    }
    // Refresh still runs after a failed reset, so onFailure may be called twice for one broadcast.
    try {
      refresh()
    } catch (e: Exception) {
      onFailure(e)
    }
    // True means the action was handled, even if both steps failed.
    return true
  }
}
