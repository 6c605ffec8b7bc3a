/*
 * Handles system broadcasts by running the recovery workflow inside safeWidgetRefresh and
 * supplying the scheduler, renderer and logging calls as lambdas.
 */
package expo.modules.timemindwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

internal class WidgetRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        safeWidgetRefresh(context) {
        WidgetRecoveryWorkflow.recover(
            action = intent.action,
            resetRetry = { WidgetRefreshScheduler.resetRecovery(context) },
            refresh = { WelvoVelWidgetRenderer.updateAll(context) },
            onFailure = { error ->
                Log.w("WelvoVelWidget", "Failed to recover widgets", error)
                WelvoVelWidgetRenderer.scheduleRefresh(context, WidgetPresence.UNKNOWN, false)
            },
        )
        }
    }
}
