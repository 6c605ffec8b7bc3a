package expo.modules.timemindwidget

import expo.modules.timemindactivity.LiveCountdown
import java.text.SimpleDateFormat
import java.util.Locale

private val isoDayPattern = Regex("""^\d{4}-\d{2}-\d{2}$""")

/**
 * ISO-8601 text to epoch milliseconds through LiveCountdown.parseIso, the app's fullest ISO parser;
 * null for null, blank or unparseable text. [allowDateOnly] also accepts a bare "yyyy-MM-dd", read
 * as that day's local midnight (schedules and calendar entries of whole days).
 */
internal fun parseIsoDate(value: String?, allowDateOnly: Boolean = false): Long? {
  val trimmed = value?.trim() ?: return null
  if (allowDateOnly && isoDayPattern.matches(trimmed)) {
    return try {
      SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(trimmed)?.time
    } catch (_: Exception) {
      null
    }
  }
  return LiveCountdown.parseIso(trimmed)
}
