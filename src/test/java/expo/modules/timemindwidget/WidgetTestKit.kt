package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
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
