/*
 * On widget deletion, passes the deleted IDs to AnniversaryWidgetConfig.remove, then runs the base
 * provider's deletion handling.
 */
package expo.modules.timemindwidget

import android.content.Context

class AnniversaryWidgetProvider : WelvoVelBaseWidgetProvider() {
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // runCatching swallows any exception here, so super.onDeleted still runs.
    runCatching { AnniversaryWidgetConfig.remove(context, appWidgetIds) }
    super.onDeleted(context, appWidgetIds)
  }
}
