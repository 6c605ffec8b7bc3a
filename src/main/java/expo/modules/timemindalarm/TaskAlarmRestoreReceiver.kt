/*
 * After boot, an app update, a clock change or a change to exact-alarm permission, runs
 * TaskAlarms.restore on the shared executor. goAsync keeps the broadcast alive, errors are
 * swallowed, and finish runs in every case.
 */
package expo.modules.timemindalarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TaskAlarmRestoreReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action !in
            setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )
        ) {
            // Any other action is ignored.
            return
        }
        val result = goAsync()
        TaskAlarms.executor.execute {
            try {
                TaskAlarms.restore(context)
            } catch (_: Exception) {
            } finally {
                result.finish()
            }
        }
    }
}
