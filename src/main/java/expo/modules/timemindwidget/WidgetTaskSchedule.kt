/*
 * Builds a schedule from ISO date strings and returns null when the start cannot be parsed.
 */
package expo.modules.timemindwidget

data class WidgetTaskSchedule(
  val start: Long,
  val end: Long?,
  val deadline: Long?
) {
  companion object {
    fun from(start: String?, end: String?, deadline: String?): WidgetTaskSchedule? {
      // Without a usable start there is no schedule, even if the end or deadline parses.
      val parsedStart = parseIsoDate(start, true) ?: return null
      return WidgetTaskSchedule(
        start = parsedStart,
        // An end at or before the start is dropped.
        end = parseIsoDate(end, true)?.takeIf { it > parsedStart },
        deadline = parseIsoDate(deadline, true)
      )
    }
  }
}
