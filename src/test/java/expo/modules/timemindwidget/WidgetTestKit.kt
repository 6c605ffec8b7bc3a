package expo.modules.timemindwidget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvovel.AppHarness
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Shared test helpers: snapshots as JS sends them, widget placement, and waiting for the receiver's worker. */
object WidgetTestKit {
  /** Local ISO text (no offset) for [ms], as JS sends local times. */
  fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(ms)

  fun task(id: String, title: String, start: Long? = null, done: Boolean = false): JSONObject =
    JSONObject().put("id", id).put("title", title).put("isCompleted", done).apply {
      if (start != null) put("scheduledDate", iso(start)).put("schedule", JSONObject().put("start", iso(start)))
    }

  fun snapshot(owner: String, vararg tasks: JSONObject): JSONObject =
    JSONObject().put("ownerId", owner).put("tasks", JSONArray(tasks.toList()))

  fun place(context: Context, provider: Class<out android.appwidget.AppWidgetProvider>): Int =
    shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, R.layout.tm_widget_loading)

  /**
   * JS sets the snapshot's owner and sends it through WelvoVelWidget; then a [kind] widget is placed
   * as a launcher does (id bound with its size in dp, APPWIDGET_UPDATE sent) and its view returned.
   */
  fun show(harness: AppHarness, kind: WidgetKind, snap: JSONObject, size: Pair<Int, Int>? = null): View {
    harness.value("WelvoVelWidget", "setOwner", "[\"${snap.getString("ownerId")}\"]")
    harness.value("WelvoVelWidget", "updateSnapshot", "[$snap]")
    val manager = AppWidgetManager.getInstance(harness.app)
    shadowOf(manager).setAllowedToBindAppWidgets(true)
    val id = AppWidgetHost(harness.app, 1024).allocateAppWidgetId()
    val provider = ComponentName(harness.app, kind.provider)
    manager.bindAppWidgetIdIfAllowed(id, provider, Bundle().apply {
      size?.let { (w, h) -> putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h) }
    })
    harness.app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    harness.idle()
    return shadowOf(manager).getViewFor(id)
  }

  /** Texts of the shown (visible, with visible parents) text views with [id] under [view], in layout order. */
  fun shown(view: View, id: Int): List<String> = if (view.visibility != View.VISIBLE) emptyList() else
    listOfNotNull((view as? TextView)?.takeIf { it.id == id }?.text?.toString()) +
      (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { shown((view as ViewGroup).getChildAt(it), id) }

  /** Runs the main looper until [done] holds (the action receiver works on its own thread). */
  fun await(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < until) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
