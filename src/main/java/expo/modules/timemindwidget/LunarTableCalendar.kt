/*
 * Decodes each packed table entry, lazily on first use, into a year of consecutive months with
 * start day numbers and lengths. Conversions then search those lists, and the month lookups behind
 * monthDays and toDayNumber skip leap months.
 */
package expo.modules.timemindwidget

/** Lunar calendar conversions decoded from the [LunarCalendarData] year table. */
object LunarTableCalendar : LunarCalendarOps {
  private class Month(val month: Int, val leap: Boolean, val days: Int, val start: Long)

  private class Year(val start: Long, val end: Long, val months: List<Month>)

  private val years by lazy {
    LunarCalendarData.YEARS.mapIndexed { i, entry -> decode(LunarCalendarData.FIRST_YEAR + i, entry) }
  }

  private fun decode(
    year: Int,
    value: Int,
  ): Year {
    // The low four bits hold the index of the leap month, 0 meaning none. Bits 17 to 22 give the
    // offset from January 1 to the start of the lunar year.
    val leapMonth = value and 0xf
    val first = AnniversaryRules.dayNumber(year, 1, 1) + (value shr 17 and 0x3f)
    var start = first
    val monthCount = if (leapMonth > 0) 13 else 12
    val months = ArrayList<Month>(monthCount)
    var number = 0
    for (index in 0 until monthCount) {
      // For example, with leapMonth 4, indices 0 to 3 become months 1 to 4, index 4 is leap month
      // 4 and index 5 is month 5.
      val leap = leapMonth > 0 && index == leapMonth
      if (!leap) number++
      val days = if ((value shr (index + 4)) and 1 == 1) 30 else 29
      months.add(Month(if (leap) leapMonth else number, leap, days, start))
      start += days
    }
    return Year(first, start, months)
  }

  private fun year(year: Int): Year? = years.getOrNull(year - LunarCalendarData.FIRST_YEAR)

  private fun regularMonth(
    year: Int,
    month: Int,
  ): Month? = year(year)?.months?.firstOrNull { it.month == month && !it.leap }

  override fun toLunar(dayNumber: Long): LunarDay? {
    val solarYear = AnniversaryRules.ymd(dayNumber).first
    // A lunar year can start after January 1, so dates early in a solar year may belong to the
    // previous lunar year.
    for (year in intArrayOf(solarYear, solarYear - 1)) {
      val candidate = year(year) ?: continue
      if (dayNumber in candidate.start until candidate.end) {
        val month = candidate.months.last { dayNumber >= it.start }
        return LunarDay(year, month.month, (dayNumber - month.start).toInt() + 1, month.leap)
      }
    }
    return null
  }

  override fun monthDays(
    year: Int,
    month: Int,
  ) = regularMonth(year, month)?.days ?: 0

  override fun toDayNumber(
    year: Int,
    month: Int,
    day: Int,
  ): Long? {
    val target = regularMonth(year, month) ?: return null
    return if (day in 1..target.days) target.start + day - 1 else null
  }
}
