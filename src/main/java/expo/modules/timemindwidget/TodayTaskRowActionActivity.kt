/*
 * Runs as a screenless step between a tap on a widget list row and the action that tap asks for.
 * It reads the row action, task id and owner id from the delivered intent and passes them to
 * dispatchRowAction. Its callbacks either broadcast a completion intent or start the task or app
 * screen. A first launch and a re-delivered intent both run the same handle-then-finish sequence.
 */
package expo.modules.timemindwidget

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

internal class TodayTaskRowActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        finishSilently()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        finishSilently()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val rowAction = intent.getStringExtra(TodayTasksScrollableList.EXTRA_ROW_ACTION)
        val taskId = intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID)
        val ownerId = intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_OWNER_ID)
        // Missing or empty ids make dispatch return false and no callback runs. The result is
        // ignored, and any startActivity failure is swallowed by runCatching.
        TodayTasksScrollableList.dispatchRowAction(
            rowAction = rowAction,
            taskId = taskId,
            ownerId = ownerId,
            onComplete = { tid, oid ->
                applicationContext.sendBroadcast(
                    WelvoVelWidgetRenderer.completeTaskIntent(applicationContext, oid, tid)
                )
            },
            onOpenTask = { tid -> runCatching { startActivity(WelvoVelWidgetRenderer.openTaskIntent(this, tid)) } },
            onOpenApp = { runCatching { startActivity(WelvoVelWidgetRenderer.openAppIntent(this)) } }
        )
    }

    /**
     * Zero animation resources mean the closing activity shows no transition; API 34 and later use
     * overrideActivityTransition and older releases the deprecated call.
     */
    private fun finishSilently() {
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
}
