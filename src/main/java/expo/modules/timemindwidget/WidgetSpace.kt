/*
 * Parses a space from JSON into WidgetSpace and drops what it cannot use instead of failing. from
 * reads the top-level fields, and day and chore parse the nested arrays. All of them read strings
 * through text, which turns null, missing or blank values into null. A space with no id or name
 * yields null, and an unknown kind or access falls back to custom or locked.
 */
package expo.modules.timemindwidget

import org.json.JSONArray
import org.json.JSONObject

// A Space as the widget sees it. `nextDueTitle` and `nextDueDay` are
// either both set or both null.
data class WidgetSpace(
  val id: String,
  val name: String,
  val emoji: String,
  val kind: String,
  val access: String,
  val openCount: Int,
  val nextDueTitle: String?,
  val nextDueDay: String?,
  val days: List<WidgetSpaceDay>,
) {
  companion object {
    private fun text(json: JSONObject, key: String): String? {
      if (json.isNull(key)) return null
      val value = json.optString(key, "").trim()
      return value.ifEmpty { null }
    }

    private fun objects(array: JSONArray?): List<JSONObject> {
      if (array == null) return emptyList()
      return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun chore(json: JSONObject): WidgetSpaceChore? {
      val title = text(json, "title") ?: return null
      return WidgetSpaceChore(
        title = title,
        who = text(json, "who").orEmpty(),
        mine = json.optBoolean("mine", false),
        done = json.optBoolean("done", false),
        id = text(json, "id"),
        period = text(json, "period"),
      )
    }

    private fun day(json: JSONObject): WidgetSpaceDay? {
      // Days whose key fails SpaceWidgetRules.isDayKey are dropped, and so are chores with no
      // title.
      val day = text(json, "day")?.let { if (SpaceWidgetRules.isDayKey(it)) it else null } ?: return null
      return WidgetSpaceDay(day, objects(json.optJSONArray("chores")).mapNotNull { chore(it) })
    }

    fun from(json: JSONObject?): WidgetSpace? {
      if (json == null) return null
      val kind = if (text(json, "kind") == "family") "family" else "custom"
      // A null, missing or non-numeric openCount ends up as 0. Negative values clamp to 0 and
      // fractions truncate, so 2.7 becomes 2.
      val openCount = if (json.isNull("openCount")) {
        Double.NaN
      } else {
        json.optDouble("openCount", Double.NaN)
      }

      // Normalize the pair in one place - a title without a day is never shown.
      val nextDueTitle = text(json, "nextDueTitle")
      val rawNextDueDay = text(json, "nextDueDay")
      val nextDueDay = rawNextDueDay?.let { if (SpaceWidgetRules.isDayKey(it)) it else null }
      return WidgetSpace(
        id = text(json, "id") ?: return null,
        name = text(json, "name") ?: return null,
        emoji = text(json, "emoji") ?: if (kind == "family") "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67" else "\ud83c\udfe0",
        kind = kind,
        access = if (text(json, "access") == "pro") "pro" else "locked",
        openCount = if (openCount.isNaN()) 0 else openCount.toInt().coerceAtLeast(0),
        nextDueTitle = if (nextDueDay != null) nextDueTitle else null,
        nextDueDay = if (nextDueTitle != null) nextDueDay else null,
        days = objects(json.optJSONArray("days")).mapNotNull { day(it) }.distinctBy { it.day },
      )
    }
  }
}
