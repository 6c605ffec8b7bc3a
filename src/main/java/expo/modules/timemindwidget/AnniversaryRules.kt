/*
 * Converts calendar dates to whole UTC day numbers counted from 1970-01-01 and back again, checks
 * ISO dates, and works out when an anniversary next falls on either the solar calendar or a lunar
 * one reached through LunarCalendarOps. status uses nextOccurrence to turn each item into an
 * AnniversaryStatus for count-up, yearly and one-off items. nearest then ranks items by the days
 * that status reports until their next event.
 */
package expo.modules.timemindwidget

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object AnniversaryRules {
  private const val DAY_MS = 86_400_000L
  private val SPECIAL_DAYS = intArrayOf(520, 1314)
  private val DATE = Regex("""(\d{4})-(\d{2})-(\d{2})""")
  // Lunar dates before this day are treated as solar dates.
  private val LUNAR_FIRST_DAY = dayNumber(1900, 1, 31)

  private fun utcCalendar(): GregorianCalendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)

  /**
   * The UTC calendar avoids daylight-saving offsets, so every day is exactly DAY_MS long and
   * floorDiv gives whole days; for example, 1970-01-02 maps to 1 and dates before 1970 map to
   * negative numbers.
   */
  fun dayNumber(year: Int, month: Int, day: Int): Long {
    val calendar = utcCalendar().apply { clear(); set(year, month - 1, day) }
    return Math.floorDiv(calendar.timeInMillis, DAY_MS)
  }

  fun ymd(dayNumber: Long): Triple<Int, Int, Int> {
    val calendar = utcCalendar().apply { timeInMillis = dayNumber * DAY_MS }
    return Triple(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
  }

  fun today(now: Long, zone: TimeZone = TimeZone.getDefault()): Long {
    val local = GregorianCalendar(zone, Locale.US).apply { timeInMillis = now }
    return dayNumber(local.get(Calendar.YEAR), local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH))
  }

  /**
   * The calendar is lenient, so 2023-02-30 rolls over to 2023-03-02; comparing the round trip with
   * the input rejects such dates and returns null.
   */
  fun parseDate(value: String): Triple<Int, Int, Int>? {
    val match = DATE.matchEntire(value) ?: return null
    val (y, m, d) = match.destructured.toList().map { it.toInt() }
    if (y !in 1900..2100) return null
    val checked = ymd(dayNumber(y, m, d))
    return if (checked == Triple(y, m, d)) checked else null
  }

  private fun isLeap(year: Int) = year % 4 == 0 && year % 100 != 0 || year % 400 == 0

  // Feb 29 falls back to Feb 28 in non-leap years.
  private fun solarOccurrence(year: Int, month: Int, day: Int): Long {
    val safeDay = if (month == 2 && day == 29 && !isLeap(year)) 28 else day
    return dayNumber(year, month, safeDay)
  }

  private data class Occurrence(val dayNumber: Long, val years: Int)

  /**
   * The search starts at whichever is later, from or the item's own date, so no occurrence is
   * returned before the anniversary began; years counts the cycles completed since the base year.
   */
  private fun nextOccurrence(item: WidgetAnniversary, from: Long, lunar: LunarCalendarOps): Occurrence? {
    val start = maxOf(from, item.dayNumber)
    if (item.lunar && item.dayNumber >= LUNAR_FIRST_DAY) {
      val base = lunar.toLunar(item.dayNumber)
      val current = lunar.toLunar(start)
      if (base != null && current != null) {
        // The lunar year of start can be one off from the year holding the next match, so three
        // years are scanned; a month length of 0 means the month is absent and is skipped, and the
        // day is clamped to the month length.
        for (year in current.year - 1..current.year + 1) {
          if (year < base.year) continue
          val monthDays = lunar.monthDays(year, base.month).takeIf { it != 0 } ?: continue
          val candidate = lunar.toDayNumber(year, base.month, minOf(base.day, monthDays)) ?: continue
          if (candidate >= start) return Occurrence(candidate, year - base.year)
        }
        // If no lunar candidate is found in that window, the result is null and the solar fallback
        // is not used.
        return null
      }
    }
    val baseYear = ymd(start).first
    /**
     * Only start's year and the following year are tried, and never a year before item.year.
     */
    for (year in maxOf(baseYear, item.year)..(baseYear + 1)) {
      val candidate = solarOccurrence(year, item.month, item.day)
      if (candidate >= start) return Occurrence(candidate, year - item.year)
    }
    return null
  }

  private fun isDayMilestone(days: Int) = days > 0 && (days % 100 == 0 || SPECIAL_DAYS.any { it == days })
  /**
   * For completed = 250 the candidates are 300, 520 and 1314, so the result is 300; there is
   * always a candidate greater than days.
   */
  private fun nextDayMilestone(days: Int) = (listOf(days / 100 * 100 + 100) + SPECIAL_DAYS.toList()).filter { it > days }.minOrNull()!!

  fun status(item: WidgetAnniversary, today: Long, lunar: LunarCalendarOps): AnniversaryStatus {
    val target = item.dayNumber
    if (item.countUp) {
      if (today < target) return AnniversaryStatus(AnniversaryKind.COUNTDOWN, (target - today).toInt(), target, (target - today).toInt(), null, null)
      // Counting is inclusive, so the start day itself counts as day 1.
      val completed = (today - target + 1).toInt()
      val occurrence = nextOccurrence(item, today, lunar)
      val yearMilestone = occurrence?.takeIf { it.dayNumber == today && it.years >= 1 }?.let { AnniversaryMilestone(true, it.years) }
      // A yearly anniversary falling today takes precedence over a day-count milestone.
      val payloadMilestone = yearMilestone ?: if (isDayMilestone(completed)) AnniversaryMilestone(false, completed) else null
      val nextCompleted = nextDayMilestone(completed)
      val nextDays = nextCompleted - completed
      val next = nextOccurrence(item, today + 1, lunar)?.takeIf { it.years >= 1 }
      // On a tie the yearly occurrence wins over the day milestone.
      val nextIsYear = next != null && next.dayNumber - today <= nextDays
      val nextMilestone = if (nextIsYear) AnniversaryMilestone(true, next!!.years) else AnniversaryMilestone(false, nextCompleted)
      val effectiveNextDays = if (nextIsYear) (next!!.dayNumber - today).toInt() else nextDays
      // When a milestone falls today, the next date is today and zero days remain.
      return AnniversaryStatus(AnniversaryKind.COUNT_UP, completed, if (payloadMilestone != null) today else today + effectiveNextDays, if (payloadMilestone != null) 0 else effectiveNextDays, payloadMilestone, nextMilestone)
    }
    if (item.repeatsYearly) {
      val next = nextOccurrence(item, today, lunar)
      if (next == null) return AnniversaryStatus(AnniversaryKind.PASSED, maxOf(1, (today - target).toInt()), null, null, null, null)
      val days = (next.dayNumber - today).toInt()
      return AnniversaryStatus(if (days == 0) AnniversaryKind.TODAY else AnniversaryKind.COUNTDOWN, days, next.dayNumber, days, null, null)
    }
    val days = (target - today).toInt()
    return if (days < 0) AnniversaryStatus(AnniversaryKind.PASSED, -days, null, null, null, null)
    else AnniversaryStatus(if (days == 0) AnniversaryKind.TODAY else AnniversaryKind.COUNTDOWN, days, target, days, null, null)
  }

  fun nearest(items: List<WidgetAnniversary>, today: Long, lunar: LunarCalendarOps): List<WidgetAnniversary> {
    // Items with no next date, such as PASSED ones, sort last; when ids repeat, the later item's
    // value is kept.
    val order = items.associate { it.id to (status(it, today, lunar).daysUntilNext ?: Int.MAX_VALUE) }
    return items.sortedWith(compareBy<WidgetAnniversary> { order.getValue(it.id) }.thenBy { it.createdAt }.thenBy { it.id })
  }
}
