/*
 * Turns one JSON object into a calendar entry, or returns null so the caller can skip it. Every
 * check runs before construction, so a built entry always has non-blank ids, a known kind and
 * parsed start and end with end not before start.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

data class WidgetCalendarEntry(
  val id: String,
  val taskId: String,
  val title: String,
  val category: String,
  val kind: String,
  val hasTime: Boolean,
  val start: Long,
  val end: Long,
  val isCompleted: Boolean
) {
  companion object {
    private val kinds = setOf("timed", "reminder", "allDay", "multiDay", "start", "due")

    fun from(json: JSONObject): WidgetCalendarEntry? {
      // The isNull check comes first so a JSON null counts as missing rather than being read as
      // text; a blank id also drops the entry.
      val id = if (json.isNull("id")) null else json.optString("id", "").takeIf { it.isNotBlank() }
      val taskId = if (json.isNull("taskId")) null else json.optString("taskId", "").takeIf { it.isNotBlank() }
      if (id == null || taskId == null) return null
      val kind = json.optString("kind", "")
      // Any kind outside the six listed values, including an absent one read as "", rejects the
      // entry.
      if (!kinds.contains(kind)) return null
      val start = parseIsoDate(json.optString("start"), true) ?: return null
      val end = parseIsoDate(json.optString("end"), true) ?: return null
      // Equal times pass; start 1000 with end 900 returns null.
      if (end < start) return null
      return WidgetCalendarEntry(
        id = id,
        taskId = taskId,
        title = if (json.isNull("title")) "" else json.optString("title", ""),
        category = if (json.isNull("category")) "" else json.optString("category", ""),
        kind = kind,
        hasTime = json.optBoolean("hasTime", false),
        start = start,
        end = end,
        isCompleted = json.optBoolean("isCompleted", false)
      )
    }
  }
}
