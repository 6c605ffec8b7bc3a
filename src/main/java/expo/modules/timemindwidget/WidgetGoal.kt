/*
 * Decodes one goal JSON object through from, with textOrNull and countOrNull normalising each
 * field. A goal without an id yields null. Any other bad field falls back to null, an empty title
 * or the default goals link. Nothing checks completedStepCount against stepCount.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * One goal for the Goal Countdown widget.
 *
 * Parsing is defensive: a goal without an [id] is dropped, and every other field degrades to null
 * (or a default) rather than failing the whole decode.
 */
data class WidgetGoal(
  val id: String,
  val title: String,
  val url: String,
  val dueDate: String?,
  val progress: Int?,
  /** The goal's values line. */
  val values: String?,
  /** The next unfinished step label, or null when there is none. */
  val nextStep: String?,
  /** Id of the [nextStep] row. */
  val nextStepId: String? = null,
  /** Total steps and done steps. */
  val stepCount: Int? = null,
  val completedStepCount: Int? = null
) {
  companion object {
    /**
     * Used whenever the payload url is absent, blank or not on the app's own scheme.
     */
    const val GOALS_URL = "welvovel://goals"

    fun from(json: JSONObject): WidgetGoal? {
      val id = json.textOrNull("id") ?: return null
      // Numbers are truncated, then clamped. For example, 87.9 becomes 87, 140 becomes 100 and -5
      // becomes 0. A JSON null, a missing key or a non-numeric string (NaN) gives null.
      val progress =
        json.takeIf { !it.isNull("progress") && it.has("progress") }
          ?.optDouble("progress", Double.NaN)
          ?.takeUnless { it.isNaN() }
          ?.toInt()
          ?.coerceIn(0, 100)
      // A dueDate is kept only when GoalCountdownRules.parseDay accepts it. Otherwise it is null,
      // not the raw string.
      return WidgetGoal(
        id = id,
        title = json.textOrNull("title").orEmpty(),
        url = json.textOrNull("url")?.takeIf { it.startsWith("welvovel://") } ?: GOALS_URL,
        dueDate = json.textOrNull("dueDate")?.takeIf { GoalCountdownRules.parseDay(it) != null },
        progress = progress,
        values = json.textOrNull("values"),
        nextStep = json.textOrNull("nextStep"),
        nextStepId = json.textOrNull("nextStepId"),
        stepCount = json.countOrNull("stepCount"),
        completedStepCount = json.countOrNull("completedStepCount")
      )
    }

    /**
     * isNull is true for both a missing key and JSON null. Surrounding whitespace is trimmed, and
     * a whitespace-only value becomes null.
     */
    private fun JSONObject.textOrNull(key: String): String? {
      if (isNull(key)) return null
      return optString(key, "").trim().ifEmpty { null }
    }

    /**
     * For example, 4.9 becomes 4 and -2 becomes 0. A non-numeric value becomes NaN and then null.
     */
    private fun JSONObject.countOrNull(key: String): Int? {
      if (isNull(key) || !has(key)) return null
      val value = optDouble(key, Double.NaN).takeUnless { it.isNaN() } ?: return null
      return value.toInt().coerceAtLeast(0)
    }
  }
}
