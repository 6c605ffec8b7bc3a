package expo.modules.timemindwidget

/** Lunar calendar conversions over solar day numbers. */
interface LunarCalendarOps {
  /** Solar date → lunar date, or null outside the supported years. */
  fun toLunar(dayNumber: Long): LunarDay?

  /** Days in a lunar month (29 or 30), or 0 where invalid. Regular months only. */
  fun monthDays(year: Int, month: Int): Int

  /** Lunar date → solar day number, or null where it doesn't exist. Regular months only. */
  fun toDayNumber(
    year: Int,
    month: Int,
    day: Int,
  ): Long?
}
