/*
 * Handles the fire, stop and snooze broadcasts off the main thread on TaskAlarms.executor, and
 * holds the broadcast open until the work ends. For a fire, it claims the plan, takes a startup
 * wake lock token and starts TaskAlarmService with the original extras plus that token. If the
 * start fails, it releases the token and dismisses the plan. For stop or snooze, it looks up the
 * ringing plan and dismisses it, passing true only for snooze.
 */
package expo.modules.timemindalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class TaskAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (
            intent.action !in
            setOf(
                TaskAlarms.ACTION_FIRE,
                "expo.modules.timemindalarm.STOP",
                "expo.modules.timemindalarm.SNOOZE",
            )
        ) {
            return
        }
        // goAsync lets the work outlive onReceive. The finally block always finishes the result.
        val result = goAsync()
        TaskAlarms.executor.execute {
            try {
                if (intent.action == TaskAlarms.ACTION_FIRE) {
                    // A null claim means there is nothing to start, and nothing else happens.
                    val plan = TaskAlarms.claimFire(context, intent) ?: return@execute
                    var handoff: String? = null
                    try {
                        handoff = StartupWakeLocks.acquire(context)
                        val service =
                            Intent(context, TaskAlarmService::class.java)
                                .putExtras(intent)
                                .putExtra(StartupWakeLocks.EXTRA_TOKEN, handoff)
                        // Android 8+ requires startForegroundService for a service started from
                        // the background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(service)
                        } else {
                            context.startService(service)
                        }
                    } catch (error: Exception) {
                        StartupWakeLocks.release(handoff)
                        TaskAlarms.dismiss(
                            context,
                            plan,
                            false,
                            true,
                        )
                    }
                    return@execute
                }
                // If no ringing plan matches the intent, nothing is dismissed.
                val plan = TaskAlarms.ringing(context, intent) ?: return@execute
                TaskAlarms.dismiss(
                    context,
                    plan,
                    intent.action == "expo.modules.timemindalarm.SNOOZE",
                )
            } catch (error: Exception) {
                // If stop or snooze fails, the service is asked to stop the matching alarm
                // directly. Errors for a fire are swallowed.
                if (intent.action != TaskAlarms.ACTION_FIRE) TaskAlarmService.stopMatching(context, intent)
            } finally {
                result.finish()
            }
        }
    }
}
