package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Localized labels for the anniversary widget, falling back to English defaults and finally to the
 * key itself.
 */
class AnniversaryLabels(private val values: JSONObject?) {
  /** A JSON null, a missing key and a blank value all fall back to the English default. */
  operator fun get(key: String): String {
    val supplied = values?.takeUnless { it.isNull(key) }?.optString(key, "").orEmpty()
    return supplied.ifBlank { DEFAULTS[key] ?: key }
  }

  /** Each "{name}" is replaced in turn, e.g. format("dayCount", "count" to 12) gives "Day 12". */
  fun format(key: String, vararg params: Pair<String, Any>): String {
    var value = get(key)
    params.forEach { (name, inserted) ->
      value = value.replace("{$name}", inserted.toString())
    }
    return value
  }

  /** The day unit for a count: "day" for exactly one, "days" otherwise. */
  fun unit(days: Int): String = get(if (days == 1) "day" else "days")

  companion object {
    val DEFAULTS = mapOf(
      "title" to "Anniversaries",
      "today" to "Today",
      "day" to "day",
      "days" to "days",
      "dayCount" to "Day {count}",
      "passed" to "{count} {unit} ago",
      "countdown" to "In {count} {unit}",
      "milestoneYears" to "{count} years",
      "milestoneDays" to "{count} days",
      "lunar" to "Lunar",
      "widgetSignedOut" to "Open WelvoVel to see your anniversaries",
      "widgetLocked" to "Upgrade to Pro to show this",
      "widgetEmpty" to "Add an anniversary in WelvoVel",
    )
  }
}
