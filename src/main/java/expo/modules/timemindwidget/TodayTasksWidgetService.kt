package expo.modules.timemindwidget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the Today widget's scrollable list its rows; the row settings come back out of the
 * intent that TodayTasksScrollableList.serviceIntent built.
 */
class TodayTasksWidgetService : RemoteViewsService() {
  override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
    TodayTasksRemoteViewsFactory(applicationContext, TodayTasksScrollableList.configFromIntent(intent))
}
