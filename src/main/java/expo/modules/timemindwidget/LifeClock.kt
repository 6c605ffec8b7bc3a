package expo.modules.timemindwidget

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * The life clock: the share of a lifespan already lived, laid onto one 24-hour day, so birth is
 * 00:00 and the end of the lifespan is 24:00.
 */
internal object LifeClock {
  const val DEFAULT_LIFESPAN = 80
  const val MIN_LIFESPAN = 1
  const val MAX_LIFESPAN = 150
  private const val DAY_MINUTES = 1440
  private const val LEVEL_MAX = 10000

  /**
   * Running until the lifespan's end day, Overtime from then on; Invalid for a birth date that
   * does not parse or lies after today.
   */
  fun compute(birthDate: String, lifespanYears: Int, today: LifeClockDate): LifeClockReading {
    val birth = LifeClockDate.parse(birthDate) ?: return LifeClockReading.Invalid
    if (birth > today) return LifeClockReading.Invalid
    val ageYears = fullYears(birth, today)
    val yearPercent = yearPercent(today)
    if (ageYears >= lifespanYears) {
      return LifeClockReading.Overtime(ageYears - lifespanYears + 1, yearPercent, ageYears)
    }
    val lived = epochDay(today) - epochDay(birth)
    val span = epochDay(plusYears(birth, lifespanYears)) - epochDay(birth)
    val fraction = lived.toDouble() / span
    val minutes = (fraction * DAY_MINUTES).toInt().coerceIn(0, DAY_MINUTES - 1)
    return LifeClockReading.Running(
      minutes = minutes,
      period = period(minutes),
      lifePercent = (fraction * 100).toInt().coerceIn(0, 100),
      yearPercent = yearPercent,
      ageYears = ageYears,
    )
  }

  /**
   * Age at [now] in the device's time zone, birthdays at local midnight (29 February falls on 28
   * February in other years); null for a birth date that does not parse or lies in the future.
   */
  fun preciseAge(birthDate: String, now: Long): PreciseAge? {
    val birth = LifeClockDate.parse(birthDate) ?: return null
    val birthMs = midnight(birth)
    if (birthMs > now) return null
    val years = fullYears(birth, LifeClockDate.today(now))
    val startOfToday = midnight(LifeClockDate.today(now))
    return PreciseAge(
      fullYears = years,
      lastBirthday = midnight(plusYears(birth, years)),
      nextBirthday = midnight(plusYears(birth, years + 1)),
      dayOfLife = epochDay(LifeClockDate.today(now)) - epochDay(birth) + 1,
      msToday = now - startOfToday,
    )
  }

  fun daysInMonth(year: Int, month: Int): Int =
    GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)

  /** A number is truncated and clamped to 1..150 years; anything else gives the default 80. */
  fun normalizeLifespan(value: Any?): Int {
    val number = (value as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return DEFAULT_LIFESPAN
    return number.toInt().coerceIn(MIN_LIFESPAN, MAX_LIFESPAN)
  }

  /** Image level of the hour hand: one turn in 12 hours over 0..10000. */
  fun hourLevel(minutes: Int): Int = (minutes.mod(720) * LEVEL_MAX) / 720

  /** Image level of the minute hand: one turn per hour over 0..10000. */
  fun minuteLevel(minutes: Int): Int = (minutes.mod(60) * LEVEL_MAX) / 60

  /** "HH:mm" for a minute of the day. */
  fun formatTime(minutes: Int): String {
    val m = minutes.coerceIn(0, DAY_MINUTES - 1)
    return String.format(Locale.US, "%02d:%02d", m / 60, m % 60)
  }

  private fun period(minutes: Int): LifeClockPeriod = when {
    minutes < 6 * 60 -> LifeClockPeriod.DAWN
    minutes < 11 * 60 -> LifeClockPeriod.MORNING
    minutes < 13 * 60 -> LifeClockPeriod.NOON
    minutes < 17 * 60 -> LifeClockPeriod.AFTERNOON
    minutes < 20 * 60 -> LifeClockPeriod.EVENING
    else -> LifeClockPeriod.NIGHT
  }

  private fun fullYears(birth: LifeClockDate, day: LifeClockDate): Int {
    val years = day.year - birth.year
    return if (plusYears(birth, years) > day) years - 1 else years
  }

  private fun plusYears(date: LifeClockDate, years: Int): LifeClockDate {
    val year = date.year + years
    return LifeClockDate(year, date.month, minOf(date.day, daysInMonth(year, date.month)))
  }

  private fun yearPercent(today: LifeClockDate): Int {
    val dayOfYear = epochDay(today) - epochDay(LifeClockDate(today.year, 1, 1))
    val yearDays = epochDay(LifeClockDate(today.year + 1, 1, 1)) - epochDay(LifeClockDate(today.year, 1, 1))
    return (dayOfYear * 100 / yearDays).toInt()
  }

  private fun epochDay(date: LifeClockDate): Long {
    val utc = GregorianCalendar(TimeZone.getTimeZone("UTC"))
    utc.clear()
    utc.set(date.year, date.month - 1, date.day)
    return Math.floorDiv(utc.timeInMillis, 86_400_000L)
  }

  private fun midnight(date: LifeClockDate): Long {
    val local = GregorianCalendar()
    local.clear()
    local.set(date.year, date.month - 1, date.day)
    return local.timeInMillis
  }
}
