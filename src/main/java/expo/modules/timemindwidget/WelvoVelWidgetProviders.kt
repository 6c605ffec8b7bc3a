package expo.modules.timemindwidget

import android.content.Context
import android.util.Log

/**
 * Exceptions are caught here, but the Boolean that work returns is ignored.
 */
internal fun safeWidgetRefresh(context: Context, work: () -> Boolean) {
    try {
        work()
    } catch (error: Exception) {
        Log.w("WelvoVelWidget", "Failed to handle widget broadcast", error)
        // Any exception still schedules a refresh, so one failed broadcast does not leave the
        // widget stale.
        WelvoVelWidgetRenderer.scheduleRefresh(context, WidgetPresence.UNKNOWN, false)
    }
}
