/*
 * Resolves a label in three steps: the supplied JSON value if it is present, non-null and
 * non-blank, then the built-in default, then the key itself.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

class WidgetCalendarLabels(private val values: JSONObject?) {
  operator fun get(key: String): String =
    values?.takeUnless { it.isNull(key) }?.optString(key, "")?.takeIf { it.isNotBlank() } ?: DEFAULTS[key] ?: key

  /**
   * Replaces every "{count}" placeholder; with the default, more(3) gives "3 more".
   */
  fun more(count: Int): String = get("more").replace("{count}", count.toString())

  companion object {
    val DEFAULTS = mapOf(
      "title" to "Week calendar",
      "allDay" to "All day",
      "more" to "{count} more",
      "empty" to "No tasks here",
      "signedOut" to "Open WelvoVel to see your tasks",
      "addTask" to "Add task",
      "due" to "Due"
    )
  }
}
