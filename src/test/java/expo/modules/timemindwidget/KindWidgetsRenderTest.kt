/*
 * Draws the non-task widget kinds through WidgetTestKit.show from snapshot JSON and reads back the
 * texts and view states the layouts hold. Dates are built relative to today, so the expected
 * counts stay fixed on any run day. The size pair some tests pass picks the layout variant
 * checked.
 */
package expo.modules.timemindwidget

import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewFlipper
import com.welvovel.AppHarness
import expo.modules.timemindwidget.WidgetTestKit.show
import expo.modules.timemindwidget.WidgetTestKit.shown
import expo.modules.timemindwidget.WidgetTestKit.snapshot
import expo.modules.timemindwidget.WidgetTestKit.task
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each of these widget kinds drawn from a snapshot JS sent. */
@RunWith(RobolectricTestRunner::class)
class KindWidgetsRenderTest {
  private val harness = AppHarness()
  private val now = System.currentTimeMillis()
  private val today = LocalDate.now()

  @Test
  fun anniversaryShowsDayCountAndMilestoneOrLockedNotice() {
    // A date 99 days back shows day 100: the count includes the starting day.
    val wedding = JSONObject().put("id", "a1").put("title", "Wedding").put("date", today.minusDays(99).toString())
    val snap = snapshot("u1").put("anniversaryAccess", "pro").put("anniversaries", JSONArray().put(wedding))
    val view = show(harness, WidgetKind.ANNIVERSARY, snap)
    assertEquals(listOf("Wedding"), shown(view, R.id.tm_anniv_title))
    assertEquals(listOf("Day"), shown(view, R.id.tm_anniv_prefix))
    assertEquals(listOf("100"), shown(view, R.id.tm_anniv_number))
    assertEquals(listOf("100 days"), shown(view, R.id.tm_anniv_chip))
    // put changes the same snapshot object, so only the access field differs from the first
    // render.
    val locked = show(harness, WidgetKind.ANNIVERSARY, snap.put("anniversaryAccess", "free"))
    assertEquals(listOf("Upgrade to Pro to show this"), shown(locked, R.id.tm_anniv_empty_text))
  }

  @Test
  fun lifeClockShowsTheLivedShareAsATimeOfDay() {
    val birth = today.minusDays(10_000)
    // Lived days over the days in 80 years, times 1440 minutes: 10,000 of about 29,220 days gives
    // 492 minutes, shown as 08:12.
    val minutes = (10_000 * 1440 / ChronoUnit.DAYS.between(birth, birth.plusYears(80))).toInt()
    val life = JSONObject().put("birthDate", birth.toString()).put("lifespanYears", 80)
    val view = show(harness, WidgetKind.LIFE_CLOCK, snapshot("u1").put("lifeClock", life), 250 to 250)
    assertEquals(listOf("%02d:%02d".format(minutes / 60, minutes % 60)), shown(view, R.id.tm_life_time))
    // 492 minutes falls in the morning, which picks the label.
    assertEquals(listOf("Life clock · Morning"), shown(view, R.id.tm_life_label))
    // The ring's progress is the minute count itself.
    assertEquals(minutes, view.findViewById<ProgressBar>(R.id.tm_life_ring).progress)
    // The minute hand's level scales the minute within the hour to 0 to 10000: 12 minutes gives
    // level 2000.
    assertEquals(minutes % 60 * 10000 / 60, view.findViewById<ImageView>(R.id.tm_life_minute).drawable.level)
  }

  @Test
  fun lifeAgeFlipsThroughRunningDecimals() {
    val life = JSONObject().put("birthDate", today.minusYears(30).toString()).put("lifespanYears", 80)
    val view = show(harness, WidgetKind.LIFE_AGE, snapshot("u1").put("lifeClock", life))
    val flipper = view.findViewById<ViewFlipper>(R.id.tm_age_flipper)
    assertEquals(200, flipper.childCount)
    assertTrue(flipper.isAutoStart)
    assertEquals(3000, flipper.flipInterval)
    // Born exactly 30 years ago today, the integer part reads 30 and the fraction starts at .00.
    assertEquals(listOf("30"), shown(flipper, R.id.tm_age_frame_int))
    assertTrue(shown(flipper, R.id.tm_age_frame_fraction).single().startsWith(".00"))
  }

  @Test
  fun workCountdownCountsDownToTheEndOfWorkOnPayday() {
    // A 00:00 to 23:59 window on all seven days with payday today keeps the countdown running
    // whenever the test runs.
    val work = JSONObject().put("start", "00:00").put("end", "23:59").put("workdays", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6)))
      .put("monthlySalary", 10000).put("currencyCode", "USD").put("payday", today.dayOfMonth).put("paydayAvoidDays", JSONArray())
    val view = show(harness, WidgetKind.WORK_COUNTDOWN, snapshot("u1").put("workCountdown", work), 350 to 250)
    assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tm_work_counting).visibility)
    assertEquals(View.GONE, view.findViewById<View>(R.id.tm_work_message).visibility)
    assertTrue(view.findViewById<Chronometer>(R.id.tm_work_timer).isCountDown)
    // The currency code USD makes the income value start with a dollar sign.
    assertTrue(shown(view, R.id.tm_work_income_value).single().startsWith("$"))
    assertEquals(listOf("Payday today!"), shown(view, R.id.tm_work_payday_today_value))
  }

  @Test
  fun workCountdownSideCardsTakeOnlyTheRoomBelowTheMainColumn() {
    // DayOfWeek runs Monday 1 to Sunday 7; % 7 turns Sunday into 0, matching workday indices 0 to
    // 6.
    val restDay = today.plusDays(3).dayOfWeek.value % 7
    // Payday falls five days ahead, with a rest day three days ahead in between.
    val work = JSONObject().put("start", "00:00").put("end", "23:59").put("workdays", JSONArray((0..6).filter { it != restDay }))
      .put("monthlySalary", 10000).put("payday", today.plusDays(5).dayOfMonth).put("paydayAvoidDays", JSONArray())
    // The custom label's {count} is filled with the day count.
    val labels = JSONObject().put("cardDays", "{count} days left until that day comes")
    val snap = snapshot("u1").put("workCountdown", work).put("workCountdownLabels", labels)
    val view = show(harness, WidgetKind.WORK_COUNTDOWN, snap, 350 to 400)
    val density = harness.app.resources.displayMetrics.density
    // Measuring at exact pixel sizes from the same dp as show gives the views real heights to
    // compare.
    val exactly = { dp: Int -> View.MeasureSpec.makeMeasureSpec((dp * density).toInt(), View.MeasureSpec.EXACTLY) }
    view.measure(exactly(350), exactly(400))
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    // The count is 5 although a rest day lies in between, so payday counts calendar days.
    assertEquals(listOf("5 days left until that day comes"), shown(view, R.id.tm_work_payday_value))
    // The main column keeps all but 116 dp of the content height, so the cards get no more.
    assertTrue(view.findViewById<View>(R.id.tm_work_side).height <= 116 * density)
  }

  @Test
  fun goalCountdownShowsDaysLeftTitleAndNextStep() {
    val goal = JSONObject().put("id", "g1").put("title", "Marathon").put("dueDate", today.plusDays(10).toString())
      .put("nextStep", "Run 5k").put("nextStepId", "s1")
    val view = show(harness, WidgetKind.GOAL_COUNTDOWN, snapshot("u1").put("goals", JSONArray().put(goal)), 250 to 250)
    // A due date ten days ahead shows 10.
    assertEquals(listOf("10"), shown(view, R.id.tm_goal_count))
    assertEquals(listOf("Marathon"), shown(view, R.id.tm_goal_title))
    assertEquals(listOf("Run 5k"), shown(view, R.id.tm_goal_next))
  }

  @Test
  fun coupleShowsDaysTogether() {
    val couple = JSONObject().put("phase", "paired").put("access", "pro").put("togetherSince", today.minusDays(99).toString())
      .put("meMood", "happy").put("meMoodDay", today.toString()).put("partnerName", "Bo")
    val view = show(harness, WidgetKind.COUPLE, snapshot("u1").put("couple", couple))
    // Together since 99 days ago shows 100, the same inclusive count as the anniversary.
    assertEquals(listOf("100"), shown(view, R.id.tm_couple_days))
    assertEquals(listOf("days"), shown(view, R.id.tm_couple_unit))
  }

  @Test
  fun spaceShowsTodaysChore() {
    val chore = JSONObject().put("id", "c1").put("title", "Dishes").put("who", "Ann").put("mine", true).put("period", "day")
    val space = JSONObject().put("id", "sp").put("name", "Home").put("kind", "family").put("access", "pro")
      .put("days", JSONArray().put(JSONObject().put("day", today.toString()).put("chores", JSONArray().put(chore))))
    val view = show(harness, WidgetKind.SPACE, snapshot("u1").put("spaces", JSONArray().put(space)))
    assertEquals(listOf("Dishes"), shown(view, R.id.tm_space_single_title))
    // mine true makes the chore's status read as the user's turn.
    assertEquals(listOf("Your turn"), shown(view, R.id.tm_space_single_status))
  }

  @Test
  fun xiaoshiShowsNameMascotStreakAndNextTask() {
    val snap = snapshot("u1", task("t1", "Buy milk", WidgetSchedule.startOfDay(now, 0) + 12 * 3_600_000L))
      .put("xiaoshiStreak", JSONObject().put("day", today.toString()).put("days", 5).put("done", false))
      .put("xiaoshiLive", JSONObject().put("customName", "Mochi"))
    val view = show(harness, WidgetKind.XIAOSHI, snap, 250 to 300)
    assertEquals(listOf("Mochi"), shown(view, R.id.tm_xs_name))
    assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tm_xs_mascot).visibility)
    // A streak of 5 not yet done today shows in the off view only, so the on view stays empty.
    assertEquals(listOf("5"), shown(view, R.id.tm_xs_streak_off))
    assertEquals(emptyList<String>(), shown(view, R.id.tm_xs_streak_on))
    assertEquals(listOf("Buy milk"), shown(view, R.id.tm_xs_title))
  }
}
