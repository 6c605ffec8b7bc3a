/*
 * Passes each received Intent to ParcelShareInbox.capture and returns nothing.
 */
package expo.modules.timemindsystem

import android.content.Intent

class WelvoVelSystemModuleOnNewIntent1 : (Intent) -> Unit {
  override fun invoke(it: Intent) {
        ParcelShareInbox.capture(it)
      }
}
