/*
 * Acts as a plain Intent-to-Unit function: each call hands the intent to capture and discards any
 * result.
 */
package expo.modules.timemindsystem

import android.content.Intent

/**
 * Passes intents delivered to the already running activity to [ParcelShareInbox].
 */
class WelvoVelSystemModuleDefinitionLambda30InlinedOnNewIntent1 : Function1<Intent, Unit> {
  override fun invoke(intent: Intent) {
    ParcelShareInbox.capture(intent)
  }
}
