/*
 * Holds a calendar date as plain year, month and day, ordered field by field, written and parsed
 * as zero-padded "yyyy-MM-dd", and read from a millisecond timestamp in the default time zone.
 */
package expo.modules.timemindwidget

import java.util.Calendar
import java.util.Locale

internal data class LifeClockDate(val year: Int, val month: Int, val day: Int) : Comparable<LifeClockDate> {
  override fun compareTo(other: LifeClockDate): Int =
    compareValuesBy(this, other, LifeClockDate::year, LifeClockDate::month, LifeClockDate::day)

  fun format(): String = String.format(Locale.US, "%04d-%02d-%02d", year, month, day)

  companion object {
    private val PATTERN = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")
    fun parse(value: String?): LifeClockDate? {
      val match = value?.let { PATTERN.matchEntire(it) } ?: return null
      val (year, month, day) = match.destructured.toList().map { it.toInt() }
      // Rejects years before 1900, months outside 1..12 and days past the month length that
      // LifeClock.daysInMonth reports.
      return if (year < 1900 || month !in 1..12 || day !in 1..LifeClock.daysInMonth(year, month)) {
        null
      } else {
        LifeClockDate(year, month, day)
      }
    }

    fun today(now: Long): LifeClockDate {
      val calendar = Calendar.getInstance().apply { timeInMillis = now }
      return LifeClockDate(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH)
      )
    }
  }
}
