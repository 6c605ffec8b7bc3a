/*
 * Turns one JSON object into a WidgetTask, or returns null when the id is absent, null or empty.
 * Text fields fall back to an empty string, flags fall back to false and priority falls back to
 * zero. Date strings go through parseIsoDate, and a nested schedule object is handed to
 * WidgetTaskSchedule.from.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/** One task as the widget needs it. */
data class WidgetTask(
  val id: String,
  val title: String,
  val category: String,
  val deadline: Long?,
  val priority: Int,
  val isCompleted: Boolean,
  val scheduledDate: Long?,
  val isReminder: Boolean,
  val schedule: WidgetTaskSchedule? = null,
  val streakDay: String? = null
) {
  companion object {
    /** Returns null when the entry cannot name a task (no usable id). */
    fun from(json: JSONObject): WidgetTask? {
      // The isNull check rejects an explicit JSON null, which optString does not report as an
      // empty string.
      val id = json.optString("id", "").takeIf { it.isNotEmpty() && !json.isNull("id") }
        ?: return null

      return WidgetTask(
        id = id,
        title = if (json.isNull("title")) "" else json.optString("title", ""),
        category = if (json.isNull("category")) "" else json.optString("category", ""),
        deadline = parseIsoDate(if (json.isNull("deadline")) null else json.optString("deadline")),
        priority = json.optDouble("priority", 0.0).takeIf { !it.isNaN() }?.toInt() ?: 0,
        isCompleted = json.optBoolean("isCompleted", false),
        scheduledDate = parseIsoDate(
          if (json.isNull("scheduledDate")) null else json.optString("scheduledDate")
        ),
        isReminder = json.optBoolean("isReminder", false),
        schedule = json.optJSONObject("schedule")?.let {
          WidgetTaskSchedule.from(
            start = it.optString("start"),
            end = it.optString("end"),
            deadline = it.optString("deadline")
          )
        },
        streakDay = json.optString("streakDay")
          .takeIf { WidgetCalendar.parseDayKey(it) != null }
      )
    }
  }
}
