/*
 * Cancels the reminders of a completed task. A task alarm is cancelled first, then every scheduled
 * notification whose payload matches the owner, task and a reminder type is removed. Matching
 * lives in its own function so a payload can be tested alone.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.util.Log
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.delegates.ExpoSchedulingDelegate
import expo.modules.timemindalarm.cancelCompletedTaskAlarm
import org.json.JSONObject

/**
 * Notification types that remind the user about a task.
 */
private val taskReminderTypes =
  setOf(
    "task_reminder",
    "task_deadline",
    "task_snooze",
    "task_repeat",
    "task_followup",
    "task_nudge"
  )

/**
 * Whether a scheduled notification's payload is a reminder for the given
 * owner's task.
 *
 * @param data The notification content's body.
 */
fun matchesWidgetTaskReminder(data: JSONObject?, ownerId: String, taskId: String): Boolean {
  // A namespace we cannot identify is not one we may cancel.
  if (ownerId.isBlank() || taskId.isBlank() || data == null) return false
  // opt returns null for a missing key, which never equals a non-blank id, and equality is strict,
  // so a numeric taskId 42 does not match the string "42".
  return data.opt("ownerId") == ownerId &&
    data.opt("taskId") == taskId &&
    data.opt("type") in taskReminderTypes
}

/**
 * Cancels the task alarm and every scheduled notification that reminds about
 * the completed task.
 */
fun cancelCompletedWidgetTaskReminders(context: Context, ownerId: String, taskId: String) {
  // The alarm and the notifications have separate try blocks, so a failed alarm cancel still lets
  // the notification cleanup run.
  try {
    cancelCompletedTaskAlarm(context, ownerId, taskId)
  } catch (e: Exception) {
    Log.w("WelvoVelWidget", "Could not cancel the completed task alarm", e)
  }

  // Collect the matching identifiers first, then remove them.
  try {
    val delegate = ExpoSchedulingDelegate(context)
    // A request whose content body is null never matches, because the matcher returns false on
    // null data.
    val matches =
      delegate
        .getAllScheduledNotifications()
        .filter { matchesWidgetTaskReminder(it.content.body, ownerId, taskId) }
        .map { it.identifier }
    delegate.removeScheduledNotifications(matches)
  } catch (e: Exception) {
    // Exceptions from either step are only logged, so callers never get an Exception from this
    // function.
    Log.w("WelvoVelWidget", "Could not cancel the completed task notifications", e)
  }
}
