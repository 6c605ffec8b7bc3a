/*
 * Stores which anniversary each home-screen widget shows, in private SharedPreferences under the
 * key "w" followed by the widget id. A null id is saved as NEAREST. set writes synchronously with
 * commit and reports whether it succeeded, while remove clears the keys of deleted widgets
 * asynchronously.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.content.SharedPreferences

object AnniversaryWidgetConfig {
  private const val PREFS = "welvovel_widget_anniversary_v1"
  private const val NEAREST = ""

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun get(context: Context, appWidgetId: Int): String? =
    prefs(context).getString("w$appWidgetId", NEAREST)?.takeIf { it.isNotEmpty() }

  fun set(context: Context, appWidgetId: Int, anniversaryId: String?): Boolean =
    prefs(context).edit()
      .putString("w$appWidgetId", anniversaryId ?: NEAREST)
      .commit()

  fun remove(context: Context, appWidgetIds: IntArray) {
    prefs(context).edit().apply { appWidgetIds.forEach { remove("w$it") } }.apply()
  }
}
