/*
 * Robolectric tests for the pure rule objects behind the widgets. They cover ISO date parsing, the
 * life clock, work countdown phases and alarm times, goal countdown keys, anniversaries and the
 * lunar table, couple and space access, parcel rows, streak and absence decay, colour parsing and
 * size buckets. Expectations built with local follow the JVM default time zone, while the parcel
 * and goal cases pass an explicit zone so their hours do not depend on the machine.
 */
package expo.modules.timemindwidget

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
  private val utc = TimeZone.getTimeZone("UTC")

  /**
   * Takes a 1-based month, hence m - 1 for GregorianCalendar's 0-based months, and uses the
   * default time zone.
   */
  private fun local(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0): Long =
    GregorianCalendar(y, m - 1, d, h, min).timeInMillis

  @Test
  fun isoDatesFromStoreAndJs() {
    assertEquals(1_700_000_000_123L, parseIsoDate("2023-11-14T22:13:20.123Z"))
    // The +02:00 offset is honoured: 00:13:20+02:00 is 22:13:20Z, the instant above without its
    // milliseconds.
    assertEquals(1_700_000_000_000L, parseIsoDate("2023-11-15T00:13:20+02:00"))
    // A time with no offset is read as local time.
    assertEquals(local(2024, 5, 1, 9, 30), parseIsoDate("2024-05-01T09:30:00"))
    // Bare days only where the caller allows them (schedules, calendar entries).
    assertNull(parseIsoDate("2024-05-01"))
    // With the second argument true, a bare day is local midnight. An impossible date such as 30
    // February is refused rather than rolled over.
    assertEquals(local(2024, 5, 1), parseIsoDate("2024-05-01", true))
    assertNull(parseIsoDate("2024-02-30", true))
    assertNull(parseIsoDate("tomorrow"))
  }

  @Test
  fun lifeClockMapsTheLifespanOntoADay() {
    // Half of an 80-year life is noon.
    val half = LifeClock.compute("1980-01-01", 80, LifeClockDate(2020, 1, 1)) as LifeClockReading.Running
    // 40 of 80 years is 50%, which maps to minute 720 of the 1 440 in a day.
    assertEquals(listOf(720, 50, 40), listOf(half.minutes, half.lifePercent, half.ageYears))
    assertEquals(LifeClockPeriod.NOON, half.period)
    assertEquals("12:00", LifeClock.formatTime(half.minutes))
    assertEquals(listOf(0, 0), listOf(LifeClock.hourLevel(720), LifeClock.minuteLevel(720)))
    assertEquals(listOf(2500, 5000), listOf(LifeClock.hourLevel(180), LifeClock.minuteLevel(30)))
    // Someone born in 1939 is 81 in 2020, past an 80-year lifespan, so the reading is Overtime. A
    // birth date in the future is Invalid.
    assertEquals(LifeClockReading.Overtime(2, 0, 81), LifeClock.compute("1939-01-01", 80, LifeClockDate(2020, 1, 1)))
    assertEquals(LifeClockReading.Invalid, LifeClock.compute("2030-01-01", 80, LifeClockDate(2020, 1, 1)))
    // A non-numeric lifespan becomes 80, 500 is capped at 150 and 0 is raised to 1.
    assertEquals(listOf(80, 150, 1), listOf(LifeClock.normalizeLifespan("x"), LifeClock.normalizeLifespan(500.0), LifeClock.normalizeLifespan(0)))
    // A leap-day birthday has its birthday on 28 February in other years.
    val age = LifeClock.preciseAge("2000-02-29", local(2021, 2, 28, 6))!!
    assertEquals(21, age.fullYears)
    assertEquals(local(2021, 2, 28), age.lastBirthday)
    // At 06:00 on that birthday, six hours have passed since its midnight.
    assertEquals(6 * 3_600_000L, age.msToday)
    assertEquals(29, LifeClock.daysInMonth(2024, 2))
  }

  @Test
  fun workCountdownPhasesAndAlarmTimes() {
    // !! is needed because from returns a nullable result.
    val settings = WorkCountdownSettings.from(org.json.JSONObject("""{"start":"09:00","end":"18:00","workdays":[0,1,2,3,4,5,6]}"""))!!
    val working = WorkCountdown.status(settings, local(2024, 5, 1, 9, 20))
    assertEquals(WorkPhase.WORKING, working.phase)
    // The shift runs from 09:00 to 18:00 on the same day.
    assertEquals(WorkShift(local(2024, 5, 1, 9), local(2024, 5, 1, 18)), working.shift)
    // The next redraw is the next 15-minute progress tick (plus 250 ms), before the hour-before-off mark.
    assertEquals(local(2024, 5, 1, 9, 30) + 250, WorkCountdownAlarm.redrawAt(working, local(2024, 5, 1, 9, 20)))
    // The boundary is one hour before the 18:00 end, plus 250 ms.
    assertEquals(local(2024, 5, 1, 17) + 250, WorkCountdownAlarm.boundaryAt(working, local(2024, 5, 1, 9, 20)))
    assertEquals(WorkPhase.BEFORE_WORK, WorkCountdown.status(settings, local(2024, 5, 1, 8)).phase)
    assertEquals(WorkPhase.AFTER_WORK, WorkCountdown.status(settings, local(2024, 5, 1, 19)).phase)
  }

  @Test
  fun goalCountdownKeysAndSelection() {
    // Day offsets 0, 1, -1 and -3 give the four keys, and -3 reports a count of 3.
    assertEquals(listOf("dueToday", "dueTomorrow", "overdue", "overdueDays"), listOf(0, 1, -1, -3).map { GoalCountdownRules.countdown(it).key })
    assertEquals(3, GoalCountdownRules.countdown(-3).count)
    // 23:30 in Shanghai is already the next UTC day but still the local day.
    val shanghai = TimeZone.getTimeZone("Asia/Shanghai")
    // Calendar months are 0-based here, so 4 is May.
    val lateEvening = GregorianCalendar(shanghai).apply { set(2024, 4, 1, 23, 30) }.timeInMillis
    assertEquals(1, GoalCountdownRules.daysLeft("2024-05-02", lateEvening, shanghai))
  }

  @Test
  fun anniversaryCountUpYearlyAndPassed() {
    fun item(y: Int, m: Int, d: Int, countUp: Boolean = false, yearly: Boolean = false) =
      WidgetAnniversary("a", "A", y, m, d, countUp, yearly, false, null, null, "")
    val today = AnniversaryRules.dayNumber(2024, 5, 1)
    // 22 April to 1 May is nine days apart and counted as 10, so the start day counts as day one.
    val up = AnniversaryRules.status(item(2024, 4, 22, countUp = true), today, LunarTableCalendar)
    assertEquals(AnniversaryKind.COUNT_UP to 10, up.kind to up.days)
    // 23 January to 1 May 2024 is 99 days apart, or day 100 when counted the same way, so it is a
    // day milestone rather than a year one.
    val hundred = AnniversaryRules.status(item(2024, 1, 23, countUp = true), today, LunarTableCalendar)
    assertEquals(AnniversaryMilestone(false, 100), hundred.milestone)
    // Exactly four years to the day gives a yearly milestone of 4.
    val year = AnniversaryRules.status(item(2020, 5, 1, countUp = true), today, LunarTableCalendar)
    assertEquals(AnniversaryMilestone(true, 4), year.milestone)
    // A yearly date counts down to its next 3 May, two days away.
    val birthday = AnniversaryRules.status(item(1990, 5, 3, yearly = true), today, LunarTableCalendar)
    assertEquals(AnniversaryKind.COUNTDOWN to 2, birthday.kind to birthday.days)
    assertEquals(AnniversaryKind.TODAY, AnniversaryRules.status(item(2024, 5, 1), today, LunarTableCalendar).kind)
    // A one-off date on 26 April has passed by 5 days.
    assertEquals(AnniversaryKind.PASSED to 5, AnniversaryRules.status(item(2024, 4, 26), today, LunarTableCalendar).let { it.kind to it.days })
    // With null labels and a US locale, the countdown reads in English.
    assertEquals("In 2 days", AnniversaryWidgetRenderer.statusText(birthday, AnniversaryLabels(null), java.util.Locale.US))
    // The trailing U+FE0F variation selector does not change the glyph.
    assertEquals(AnniversaryIcons.glyph("🎂"), AnniversaryIcons.glyph("🎂\uFE0F"))
  }

  @Test
  fun lunarNewYear() {
    // 10 February 2024 was the first day of the first lunar month of 2024.
    val day = AnniversaryRules.dayNumber(2024, 2, 10)
    assertEquals(LunarDay(2024, 1, 1, false), LunarTableCalendar.toLunar(day))
    assertEquals(day, LunarTableCalendar.toDayNumber(2024, 1, 1))
    // The day before lunar new year is the 30th day of the 12th month of 2023.
    assertEquals(LunarDay(2023, 12, 30, false), LunarTableCalendar.toLunar(day - 1))
  }

  @Test
  fun coupleDaysMoodsAndAccess() {
    val today = CoupleWidgetRules.dayNumber("2024-05-01")!!
    // The start day itself is day 1, and a start date after today gives null.
    assertEquals(1, CoupleWidgetRules.daysTogether("2024-05-01", today))
    assertNull(CoupleWidgetRules.daysTogether("2024-05-02", today))
    val couple = WidgetCouple("paired", "pro", "2024-04-22", null, "happy", "2024-05-01", "Lee", "sad", "2024-04-30", 2, 5, "2024-04-30")
    val paired = CoupleWidgetRules.state(true, couple, today, "Me") as CoupleWidgetRules.State.Paired
    // Together since 22 April gives 10 days inclusive. The partner fields are dated 30 April, and
    // the test expects no partner mood or done flag for 1 May.
    assertEquals(listOf(10, "happy", null, null), listOf(paired.days, paired.meMood, paired.partnerMood, paired.partnerDone))
    // Changing access from "pro" to "free" turns Paired into Locked.
    assertEquals(CoupleWidgetRules.State.Locked, CoupleWidgetRules.state(true, couple.copy(access = "free"), today, "Me"))
  }

  @Test
  fun spaceAndParcelRules() {
    val chores = listOf(WidgetSpaceChore("Dishes", "", true, false, "c1", "day"))
    val space = WidgetSpace("sp", "Home", "🏠", "family", "pro", 1, null, null, listOf(WidgetSpaceDay("2024-05-01", chores)))
    // A "pro" space with a day entry is Ready, "free" is Locked and a null list is Unknown.
    assertTrue(SpaceWidgetRules.state(true, listOf(space), "2024-05-01") is SpaceWidgetRules.State.Ready)
    assertTrue(SpaceWidgetRules.state(true, listOf(space.copy(access = "free")), "2024-05-01") is SpaceWidgetRules.State.Locked)
    assertEquals(SpaceWidgetRules.State.Unknown, SpaceWidgetRules.state(true, null, "2024-05-01"))
    // The large layout asks for up to six rows; the medium default stays at three.
    assertEquals(6, SpaceWidgetRules.mediumRows(8, 1000, 20, 1, 6))
    assertEquals(3, SpaceWidgetRules.mediumRows(8, 1000, 20))
    val parcel = WidgetParcel("p1", listOf("A-1", "B-2"), "Locker", "2024-05-01T18:00", null)
    val rows = ParcelWidgetRules.rows(listOf(parcel), GregorianCalendar(utc).apply { clear(); set(2024, 4, 1, 19, 0) }.timeInMillis, utc)
    // Each tracking code becomes its own row, with the id formed as parcel id, "#" and index.
    assertEquals(listOf("p1#0" to "p1", "p1#1" to "p1"), rows.map { it.id to it.parcelId })
    // Due at 18:00 and read at 19:00 UTC, both rows are overdue.
    assertTrue(rows.all { it.overdue })
    val noon = GregorianCalendar(utc).apply { clear(); set(2024, 4, 1, 12, 0) }.timeInMillis
    // At noon the next refresh is the 18:00 due time plus one second.
    assertEquals(noon + 6 * 3_600_000L + 1000, ParcelWidgetRules.nextRefresh(listOf(parcel), noon, utc))
  }

  @Test
  fun xiaoShiStreakDecayAndSizes() {
    val streak = WidgetXiaoShiStreak("2024-04-30", 3, false, false, "")
    // Yesterday's unsafe streak has lapsed unless yesterday's completion is still queued.
    assertNull(XiaoShiStreakDisplay.resolve(streak, "2024-05-01", "2024-04-30", emptySet()))
    // With yesterday and today both queued, the streak is shown as 5 against the stored 3.
    assertEquals(XiaoShiStreakDisplay.Shown(5, true), XiaoShiStreakDisplay.resolve(streak, "2024-05-01", "2024-04-30", setOf("2024-04-30", "2024-05-01")))
    // The date after "::" in the id is used, not the day of the ISO timestamp.
    assertEquals("2024-04-28", XiaoShiStreakDisplay.completionDay("t::2024-04-28", "2024-05-01T10:00:00Z"))
    val live = WidgetXiaoShiLive(null, true, true, null, null, 4, "", "", "", null, "safe", 1_000_000_000_000L, null)
    val day = 86_400_000L
    assertEquals(
      listOf(XiaoShiAbsenceDecay.ACTIVE, XiaoShiAbsenceDecay.PEEKING, XiaoShiAbsenceDecay.MUSHROOM_SULKING, XiaoShiAbsenceDecay.CARDBOARD_BOX),
      listOf(0L, 1, 3, 14).map { XiaoShiAbsenceDecay.resolve(live, live.lastActiveAt + it * day) },
    )
    // With easterEggsEnabled false, the state stays ACTIVE even after 20 days.
    assertEquals(XiaoShiAbsenceDecay.ACTIVE, XiaoShiAbsenceDecay.resolve(live.copy(easterEggsEnabled = false), live.lastActiveAt + 20 * day))
    // Six hex digits give an opaque colour, and a 0.5 opacity gives alpha 0x80.
    assertEquals(0xFF112233.toInt(), xiaoShiArgb("#112233"))
    assertEquals(0x80FFFFFF.toInt(), xiaoShiArgb("#FFFFFF", 0.5))
    assertEquals(
      listOf(WelvoVelWidgetRenderer.WidgetSizeBucket.SMALL, WelvoVelWidgetRenderer.WidgetSizeBucket.MEDIUM_WIDE,
        WelvoVelWidgetRenderer.WidgetSizeBucket.LARGE_TALL, WelvoVelWidgetRenderer.WidgetSizeBucket.XL_DASHBOARD),
      listOf(110 to 110, 250 to 110, 110 to 250, 250 to 250).map { (w, h) -> WelvoVelWidgetRenderer.sizeBucket(w, h) },
    )
  }
}
