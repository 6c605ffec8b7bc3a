package expo.modules.timemindwidget

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date-time to the second, optional 1–9 fraction digits, optional Z or ±hh:mm / ±hhmm offset (the
 * form of LiveCountdown.parseIso).
 */
private val isoPattern =
  Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$""")
private val isoDayPattern = Regex("""^\d{4}-\d{2}-\d{2}$""")

/**
 * ISO-8601 text to epoch milliseconds; null for null, blank or unparseable text. Without an offset
 * the device's time zone applies. [allowDateOnly] also accepts a bare "yyyy-MM-dd", read as that
 * day's local midnight (schedules and calendar entries of whole days).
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
  val match = isoPattern.matchEntire(trimmed) ?: return null
  val base = match.groupValues[1]
  // The fraction is padded or cut to milliseconds: ".5" becomes 500, ".123456" becomes 123.
  val fraction = match.groupValues[2].padEnd(3, '0').take(3)
  val tz = match.groupValues[3]
  return try {
    if (tz.isEmpty()) {
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse("$base.$fraction")?.time
    } else {
      val offset = if (tz == "Z") "+0000" else tz.replace(":", "")
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("$base.$fraction$offset")?.time
    }
  } catch (_: Exception) {
    null
  }
}
