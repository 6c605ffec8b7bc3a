/*
 * Forwards a completed task's alarm cancellation to TaskAlarms.cancelCompletedTask.
 */
package expo.modules.timemindalarm

import android.content.Context

internal fun cancelCompletedTaskAlarm(
    context: Context,
    ownerId: String,
    taskId: String,
) {
    TaskAlarms.cancelCompletedTask(context, ownerId, taskId)
}
