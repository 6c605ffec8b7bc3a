/*
 * Exposes an Expo native module named WelvoVelAlarm whose async functions only hand JavaScript's
 * alarm plans on to TaskAlarms (checked by AlarmPlan.fromMap) and hand back plans and missed
 * alarms as maps.
 */
package expo.modules.timemindalarm

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WelvoVelAlarmModule : Module() {
  private val context: Context
    get() =
      appContext.reactContext?.applicationContext
        ?: throw CodedException("ERR_CONTEXT_LOST", "React context lost", null)

  override fun definition() = ModuleDefinition {
    Name("WelvoVelAlarm")

    // Replaces the owner's plans; a plan AlarmPlan.fromMap refuses rejects the whole call.
    AsyncFunction("setAlarms") { ownerId: String, plans: List<Map<String, Any?>> ->
      TaskAlarms.set(context, ownerId, plans.map { AlarmPlan.fromMap(ownerId, it) })
    }

    AsyncFunction("listAlarms") { ownerId: String ->
      TaskAlarms.list(context, ownerId).map { it.toMap() }
    }

    AsyncFunction("takeMissedAlarms") { ownerId: String ->
      TaskAlarms.takeMissed(context, ownerId).map { it.toMap() }
    }
  }
}
