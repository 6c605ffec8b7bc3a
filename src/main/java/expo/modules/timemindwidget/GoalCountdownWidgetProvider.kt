package expo.modules.timemindwidget

import android.content.Context

/**
 * The goal countdown widget. Each placement's configured goal lives in [GoalWidgetConfig];
 * cleaning up a deleted placement is the only lifecycle work it adds.
 */
class GoalCountdownWidgetProvider : WelvoVelBaseWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // A cleanup failure is swallowed so that super.onDeleted always runs.
        runCatching { GoalWidgetConfig.remove(context, appWidgetIds) }
        super.onDeleted(context, appWidgetIds)
    }
}
