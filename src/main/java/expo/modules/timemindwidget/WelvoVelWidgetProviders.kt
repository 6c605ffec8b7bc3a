/*
 * Sends every widget lifecycle broadcast to one full redraw of all widgets through
 * WelvoVelWidgetRenderer.updateAll, wrapped by safeWidgetRefresh. When the redraw throws, the
 * error is logged and a refresh is scheduled with WidgetPresence.UNKNOWN, so the exception never
 * escapes the callback.
 */
package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * The Boolean that work returns is ignored; only a thrown Exception changes the path taken.
 */
internal fun safeWidgetRefresh(context: Context, work: () -> Boolean) {
    try {
        work()
    } catch (error: Exception) {
        Log.w("WelvoVelWidget", "Failed to handle widget broadcast", error)
        WelvoVelWidgetRenderer.scheduleRefresh(context, WidgetPresence.UNKNOWN, false)
    }
}

/**
 * Every widget kind's provider: each callback redraws all widgets, so a new, resized, removed or
 * restored widget and the refresh alarms always see the same state.
 */
open class WelvoVelBaseWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        safeWidgetRefresh(context) { WelvoVelWidgetRenderer.updateAll(context) }

    /**
     * A resize also redraws every widget, not only appWidgetId.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) = safeWidgetRefresh(context) { WelvoVelWidgetRenderer.updateAll(context) }

    /**
     * A deletion triggers a full redraw rather than acting only on appWidgetIds.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) =
        safeWidgetRefresh(context) { WelvoVelWidgetRenderer.updateAll(context) }

    override fun onEnabled(context: Context) = safeWidgetRefresh(context) { WelvoVelWidgetRenderer.updateAll(context) }

    override fun onDisabled(context: Context) = safeWidgetRefresh(context) { WelvoVelWidgetRenderer.updateAll(context) }
}
