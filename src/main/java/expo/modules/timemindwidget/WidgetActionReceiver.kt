/*
 * Turns widget broadcast intents into store changes and widget repaints. REFRESH and RETRY repaint
 * on the calling thread. The interactive actions detach the broadcast with goAsync and move to one
 * shared worker thread. That worker reads the extras, calls one WidgetStore operation, repaints
 * every widget and signals the module only when the operation reported a change. Both paths run
 * inside safeWidgetRefresh, and the detached broadcast is released in a finally block.
 */
package expo.modules.timemindwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class WidgetActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // An intent with no action is ignored, and so is any action not matched below.
    val action = intent.action ?: return
    when (action) {
      // Refresh repaints every placed widget synchronously, through the refresh guard.
      WelvoVelWidgetRenderer.ACTION_REFRESH, WidgetRefreshScheduler.ACTION_RETRY -> safeWidgetRefresh(context) {
        WelvoVelWidgetRenderer.updateAll(context)
      }

      // Interactive mutations run off the main thread.
      in INTERACTIVE_ACTIONS -> {
        // goAsync keeps the broadcast alive after onReceive returns; it must be paired with the
        // finish call below, or the broadcast is never released.
        val pending = goAsync()
        // The executor has a single thread, so interactive actions run one at a time, in the order
        // they were submitted.
        actionExecutor.execute {
          try {
            safeWidgetRefresh(context) {
              // A missing ownerId extra becomes an empty string, and that string is passed on to
              // every store call.
              val ownerId = intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_OWNER_ID).orEmpty()
              // changed is the Boolean that the enqueue call returns. A SNOOZE_TASK intent without
              // a minutes extra snoozes for 15 minutes. Missing id, day or mood extras reach the
              // store as empty strings.
              val changed = when (action) {
                WelvoVelWidgetRenderer.ACTION_COMPLETE -> WidgetStore.enqueueComplete(
                  context,
                  intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID).orEmpty(),
                  ownerId
                )

                "expo.modules.timemindwidget.action.SNOOZE_TASK" -> WidgetStore.enqueueSnooze(
                  context,
                  intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID).orEmpty(),
                  intent.getIntExtra("minutes", 15),
                  ownerId
                )

                "expo.modules.timemindwidget.action.COMPLETE_GOAL_STEP" -> WidgetStore.enqueueCompleteGoalStep(
                  context,
                  intent.getStringExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID).orEmpty(),
                  intent.getStringExtra("stepId").orEmpty(),
                  ownerId
                )

                "expo.modules.timemindwidget.action.COMPLETE_SPACE_CHORE" -> WidgetStore.enqueueCompleteSpaceChore(
                  context,
                  intent.getStringExtra("spaceId").orEmpty(),
                  intent.getStringExtra("choreId").orEmpty(),
                  intent.getStringExtra("period").orEmpty(),
                  intent.getStringExtra("day").orEmpty(),
                  ownerId
                )

                "expo.modules.timemindwidget.action.COUPLE_MISS_YOU" -> WidgetStore.enqueueCoupleMissYou(context, ownerId)

                "expo.modules.timemindwidget.action.LOG_MOOD" -> WidgetStore.enqueueLogMood(
                  context,
                  intent.getStringExtra("day").orEmpty(),
                  intent.getStringExtra("mood").orEmpty(),
                  ownerId
                )

                // Local pet side effects apply immediately and enqueue no command.
                "expo.modules.timemindwidget.action.FEED_COOKIE" -> {
                  WidgetStore.feedCookie(context, ownerId)
                  false
                }

                "expo.modules.timemindwidget.action.POKE_XIAOSHI" -> {
                  WidgetStore.pokeXiaoShi(context, ownerId)
                  false
                }

                "expo.modules.timemindwidget.action.TOGGLE_HIDE_PAY" -> {
                  WidgetStore.toggleHidePay(context, ownerId)
                  false
                }

                else -> false
              }
              // Repainting happens whether or not anything changed, so a pet action still
              // refreshes the widgets.
              val updated = WelvoVelWidgetRenderer.updateAll(context)
              // The host is nudged only after the command has been enqueued and the widgets repainted.
              if (changed) WelvoVelWidgetModule.notifyCommandsChanged()
              // The updateAll result is the value of the lambda handed to safeWidgetRefresh.
              updated
            }
          } finally {
            // Running in finally means the broadcast is released even when the store call or the
            // repaint throws.
            pending.finish()
          }
        }
      }
    }
  }

  /**
   * The companion is shared by all receiver instances, so every broadcast uses the same worker
   * thread for the life of the process.
   */
  private companion object {
    // finish() is never called on the main thread; an interactive completion may take a while.
    val actionExecutor = Executors.newSingleThreadExecutor()

    // Only these exact actions are dispatched to the worker.
    val INTERACTIVE_ACTIONS: Set<String> = setOf(
      WelvoVelWidgetRenderer.ACTION_COMPLETE,
      "expo.modules.timemindwidget.action.SNOOZE_TASK",
      "expo.modules.timemindwidget.action.FEED_COOKIE",
      "expo.modules.timemindwidget.action.POKE_XIAOSHI",
      "expo.modules.timemindwidget.action.TOGGLE_HIDE_PAY",
      "expo.modules.timemindwidget.action.COMPLETE_GOAL_STEP",
      "expo.modules.timemindwidget.action.COMPLETE_SPACE_CHORE",
      "expo.modules.timemindwidget.action.COUPLE_MISS_YOU",
      "expo.modules.timemindwidget.action.LOG_MOOD"
    )
  }
}
