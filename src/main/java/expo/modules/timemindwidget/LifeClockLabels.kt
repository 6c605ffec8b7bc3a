/*
 * Looks up display text by key in an optional JSON object, falls back to built-in English
 * defaults, and fills "{name}" placeholders with values.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

class LifeClockLabels(private val values: JSONObject?) {
  operator fun get(key: String): String {
    // A JSON null, a missing key or a blank string all count as absent, so the default is used
    // instead.
    val value = values?.takeUnless { it.isNull(key) }?.optString(key, "")?.takeIf { it.isNotBlank() }
    // A key with no default returns the key itself, so "foo" gives "foo".
    return value ?: DEFAULTS[key] ?: key
  }

  /**
   * Replaces each "{name}" in turn, so format("lived", "percent" to 42) gives "42% through life"
   * when no override is set.
   */
  fun format(key: String, vararg params: Pair<String, Any>): String =
    params.fold(get(key)) { text, (name, value) -> text.replace("{$name}", value.toString()) }

  companion object {
    val DEFAULTS: Map<String, String> = mapOf(
      "title" to "Life clock",
      "question" to "What time is it in your life?",
      "tapToSet" to "Tap to set your birthday",
      "lived" to "{percent}% through life",
      "year" to "{percent}% through the year",
      "overtime" to "Overtime",
      "overtimeYear" to "Year {year}",
      "dawn" to "Dawn",
      "morning" to "Morning",
      "noon" to "Noon",
      "afternoon" to "Afternoon",
      "evening" to "Evening",
      "night" to "Night",
      "dawnPhrase" to "Everything is just beginning",
      "morningPhrase" to "Full of energy",
      "noonPhrase" to "The sun is shining bright",
      "afternoonPhrase" to "Relaxed and unhurried",
      "eveningPhrase" to "The view is at its best",
      "nightPhrase" to "The stars shine brightest",
      "ageTitle" to "Your age",
      "ageUnit" to "years",
      "dayOfLife" to "Day {days} of life",
      "widgetLocked" to "Upgrade to Pro to show this",
    )
  }
}
