/*
 * Decodes one mood-trail row, keeping it only when both fields pass validation.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * One day of the mood trail. A row with an unparseable [dateKey] or unknown [mood] is dropped
 * rather than failing the payload.
 */
data class WidgetMoodDay(
  val dateKey: String,
  val mood: String
) {
  companion object {
    fun from(json: JSONObject): WidgetMoodDay? {
      // A missing dateKey becomes an empty string, fails parseDayKey and drops the row. mood must
      // exactly match an entry of CoupleWidgetRules.MOODS.
      val dateKey = json.optString("dateKey", "").takeIf { WidgetCalendar.parseDayKey(it) != null } ?: return null
      val mood = json.optString("mood", "").takeIf { it in CoupleWidgetRules.MOODS } ?: return null
      return WidgetMoodDay(dateKey = dateKey, mood = mood)
    }
  }
}
