/*
 * Takes the countdown notification's broadcasts (Pause, Resume, Complete, swipe-away and the
 * time-up alarm) and hands the action and activity id to LiveCountdown.handleAction. The work runs
 * on one worker thread with the broadcast held open by goAsync, as the app's other receivers do.
 */
package expo.modules.timemindactivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class LiveCountdownReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    val activityId = intent.getStringExtra(LiveCountdown.EXTRA_ACTIVITY_ID) ?: return
    val pending = goAsync()
    executor.execute {
      try {
        LiveCountdown.handleAction(context, action, activityId)
      } finally {
        pending.finish()
      }
    }
  }

  private companion object {
    val executor = Executors.newSingleThreadExecutor()
  }
}
