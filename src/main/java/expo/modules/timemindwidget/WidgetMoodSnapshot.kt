/*
 * Builds an immutable mood snapshot from a JSON object, returning null when the object or a
 * parseable today key is missing, skipping unreadable day entries and keeping streak data only in
 * sanitized form; moodOn then looks moods up by day key.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

data class WidgetMoodSnapshot(
    val today: String,
    val days: List<WidgetMoodDay>,
    val streakBaseDate: String?,
    val streakBaseCount: Int,
    val labels: WidgetMoodLabels,
) {
    /**
     * When a day key appears more than once, the last entry wins; a key with no entry gives null.
     */
    fun moodOn(dateKey: String) = days.lastOrNull { it.dateKey == dateKey }?.mood

    companion object {
        fun from(json: JSONObject?): WidgetMoodSnapshot? {
            json ?: return null
            val today = json.optString("today", "")
                .takeIf { WidgetCalendar.parseDayKey(it) != null } ?: return null
            val daysArray = json.optJSONArray("days")
            val days = if (daysArray == null) emptyList() else
                (0 until daysArray.length()).mapNotNull { index ->
                    daysArray.optJSONObject(index)?.let(WidgetMoodDay::from)
                }
            val streakBase = json.optJSONObject("streakBase")
            // A streakBase whose dateKey does not parse still keeps its count with a null date,
            // and a negative count becomes 0.
            return WidgetMoodSnapshot(
                today = today,
                days = days,
                streakBaseDate = streakBase?.optString("dateKey", "")
                    ?.takeIf { WidgetCalendar.parseDayKey(it) != null },
                streakBaseCount = streakBase?.optInt("count", 0)?.coerceAtLeast(0) ?: 0,
                labels = WidgetMoodLabels(json.optJSONObject("labels")),
            )
        }
    }
}
