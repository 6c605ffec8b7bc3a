/*
 * Exposes an Expo native module named WelvoVelActivity whose async functions each forward their
 * JavaScript arguments, together with the application context, to the matching LiveCountdown call
 * and return its result.
 */
package expo.modules.timemindactivity

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WelvoVelActivityModule : Module() {
  /**
   * Resolved on every access rather than cached, so each call uses the current React context and
   * fails with ERR_CONTEXT_LOST once it is gone.
   */
  private val context: Context
    get() =
      appContext.reactContext?.applicationContext
        ?: throw CodedException("ERR_CONTEXT_LOST", "React context lost", null)

  override fun definition() = ModuleDefinition {
    Name("WelvoVelActivity")

    AsyncFunction("isSupported") {
      LiveCountdown.isSupported(context)
    }

    // Scheduling is always reported as unsupported.
    AsyncFunction("supportsScheduling") {
      false
    }

    // The command string is passed through exactly as JavaScript sent it.
    AsyncFunction("startActivity") { command: String ->
      LiveCountdown.start(context, command)
    }

    AsyncFunction("updateActivity") { id: String, command: String ->
      LiveCountdown.update(context, id, command)
    }

    AsyncFunction("endActivity") { id: String ->
      LiveCountdown.end(context, id)
    }

    AsyncFunction("endAll") {
      LiveCountdown.endAll(context)
    }

    AsyncFunction("listActivities") {
      LiveCountdown.list(context)
    }

    AsyncFunction("readCommands") { namespace: String ->
      LiveCountdown.readCommands(context, namespace)
    }

    // Takes the same namespace argument as readCommands, plus a list of ids.
    AsyncFunction("acknowledgeCommands") { namespace: String, ids: List<String> ->
      LiveCountdown.acknowledgeCommands(context, namespace, ids)
    }
  }
}
