/*
 * Draws each task-based widget kind from a snapshot of tasks built by WidgetTestKit.task, mostly
 * due at noon today, and reads back texts, progress and list rows. The today list's rows come from
 * its RemoteViews service, which the test starts by hand from the adapter's intent.
 */
package expo.modules.timemindwidget

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import com.welvovel.AppHarness
import expo.modules.timemindwidget.WidgetTestKit.shown
import expo.modules.timemindwidget.WidgetTestKit.show
import expo.modules.timemindwidget.WidgetTestKit.snapshot
import expo.modules.timemindwidget.WidgetTestKit.task
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each task widget kind drawn from a snapshot JS sent. */
@RunWith(RobolectricTestRunner::class)
class TaskWidgetsRenderTest {
  private val harness = AppHarness()
  private val now = System.currentTimeMillis()
  private val today = WidgetCalendar.dateKey(now)
  /**
   * Noon today in epoch milliseconds: the start of today plus 12 hours.
   */
  private val noon = WidgetSchedule.startOfDay(now, 0) + 12 * 3_600_000L
  private val milk = task("t1", "Buy milk", noon)

  @Test
  fun todayTasksShowsCountProgressAndListRows() {
    // Tasks 1 to 51 are open and 52 to 102 done, so 51 are open out of 102.
    val tasks = (1..102).map { task("t%03d".format(it), "Task $it", noon, done = it > 51) }
    val view = show(harness, WidgetKind.TODAY, snapshot("u1", *tasks.toTypedArray()))
    assertEquals(listOf("51"), shown(view, R.id.tm_count))
    // 51 done of 102 is 50 percent.
    assertEquals(50, view.findViewById<ProgressBar>(R.id.tm_progress).progress)
    // The list's rows come from the service its adapter names: 50 tasks, then "1 more".
    val intent = (view.findViewById<ListView>(R.id.tm_rows_list).adapter as RemoteViewsAdapter).remoteViewsServiceIntent
    val rows = Robolectric.buildService(TodayTasksWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
    rows.onCreate()
    // 51 open tasks fill 50 rows plus one "1 more" row, 51 entries in all.
    assertEquals(51, rows.count)
    // Each row's RemoteViews is inflated against the widget view so its texts can be read.
    fun row(i: Int, id: Int) = rows.getViewAt(i).apply(harness.app, view as ViewGroup).let { shown(it, id) }
    assertEquals(listOf("Task 1"), row(0, R.id.tm_row_title))
    assertEquals(listOf("1 more"), row(50, R.id.tm_more_text))
    // An empty owner draws the signed-out notice instead of tasks.
    val signedOut = show(harness, WidgetKind.TODAY, snapshot(""))
    assertEquals(listOf("Open WelvoVel to see your tasks"), shown(signedOut, R.id.tm_empty_text))
  }

  @Test
  fun nextTaskShowsTheNextTaskOrAllDone() {
    val later = task("t2", "Call mum", noon + 3_600_000L)
    // Milk is listed second but due an hour earlier, so the next task is picked by time and not by
    // list order.
    assertEquals(listOf("Buy milk"), shown(show(harness, WidgetKind.NEXT, snapshot("u1", later, milk), 180 to 40), R.id.tm_row_title))
    // From 110 dp high the label stands before the time, under the title.
    val view = show(harness, WidgetKind.NEXT, snapshot("u1", milk), 250 to 110)
    assertEquals(listOf("Next task"), shown(view, R.id.tm_next_label))
    assertEquals(listOf("Buy milk"), shown(view, R.id.tm_row_title))
    // Exactly one of the plain and overdue times shows; which one depends on whether noon has
    // passed when the test runs.
    assertEquals(1, shown(view, R.id.tm_row_time).size + shown(view, R.id.tm_row_time_overdue).size)
    val done = show(harness, WidgetKind.NEXT, snapshot("u1", task("t1", "Buy milk", noon, done = true)))
    assertEquals(listOf("All done today"), shown(done, R.id.tm_empty_text))
  }

  @Test
  fun todayProgressShowsTheFraction() {
    val view = show(harness, WidgetKind.PROGRESS, snapshot("u1", milk, task("t2", "Call mum", noon), task("t3", "Post", noon, done = true)))
    // One done of three reads "1 / 3", and the ring takes 100 / 3 cut down to 33.
    assertEquals(listOf("1 / 3"), shown(view, R.id.tm_progress_fraction))
    assertEquals(33, view.findViewById<ProgressBar>(R.id.tm_ring_compact).progress)
    assertEquals(emptyList<String>(), shown(view, R.id.tm_progress_caption))
  }

  @Test
  fun quickAddShowsTheLabelsJsSent() {
    val labels = JSONObject().put("type", "Write").put("voice", "Speak")
    val view = show(harness, WidgetKind.QUICK_ADD, snapshot("u1").put("labels", labels))
    assertEquals(listOf("Write"), shown(view, R.id.tm_quick_type_text))
    assertEquals(listOf("Speak"), shown(view, R.id.tm_quick_voice_text))
  }

  @Test
  fun weekCalendarShowsTheWeekAndTodaysEntry() {
    // The week's days each get a calendar entry list, with one all-day entry only on today.
    val days = WidgetCalendar.weekDates(now, 1).map { day ->
      JSONObject().put("dateKey", WidgetCalendar.dateKey(day)).put("entries", JSONArray().apply {
        if (WidgetCalendar.dateKey(day) == today) put(JSONObject().put("id", "e1").put("taskId", "t1").put("kind", "allDay")
          .put("title", "Dentist").put("start", WidgetTestKit.iso(noon)).put("end", WidgetTestKit.iso(noon)))
      })
    }
    val view = show(harness, WidgetKind.WEEK_CALENDAR, snapshot("u1").put("calendarDays", JSONArray(days)))
    assertEquals(7, shown(view, R.id.tm_calendar_weekday).size)
    // Today's day number is drawn in its own view.
    assertEquals(listOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()), shown(view, R.id.tm_calendar_number_today))
    assertEquals(listOf("Dentist"), shown(view, R.id.tm_calendar_entry_title))
    assertEquals(emptyList<String>(), shown(view, R.id.tm_calendar_empty))
  }

  @Test
  fun moodCheckInShowsTodaysMoodAndStreak() {
    val yesterday = WidgetCalendar.dateKey(WidgetSchedule.startOfDay(now, -1))
    val mood = JSONObject().put("today", today).put("labels", JSONObject().put("happy", "Glad")).put("days", JSONArray()
      .put(JSONObject().put("dateKey", yesterday).put("mood", "sad")).put(JSONObject().put("dateKey", today).put("mood", "happy")))
    val view = show(harness, WidgetKind.MOOD_CHECK_IN, snapshot("u1").put("mood", mood))
    assertEquals(listOf("Glad"), shown(view, R.id.tm_mood_logged_label))
    assertEquals(listOf("2"), shown(view, R.id.tm_mood_streak_text))
    // With today's mood logged, the picker row is hidden.
    assertEquals(View.GONE, view.findViewById<View>(R.id.tm_mood_picker_row).visibility)
  }

  @Test
  fun parcelsShowCodesOrTheEmptyNotice() {
    val parcel = JSONObject().put("id", "p1").put("codes", JSONArray().put("12-3-4567")).put("place", "Locker A")
    val view = show(harness, WidgetKind.PARCELS, snapshot("u1").put("parcels", JSONArray().put(parcel)))
    assertEquals("1", view.findViewById<TextView>(R.id.tm_parcel_count).text.toString())
    assertEquals(listOf("12-3-4567"), shown(view, R.id.tm_parcel_code))
    val empty = show(harness, WidgetKind.PARCELS, snapshot("u1").put("parcels", JSONArray()))
    // With no parcels, the empty notice uses the text ParcelLabels gives when no labels are sent.
    assertEquals(listOf(ParcelLabels(null)["empty"]), shown(empty, R.id.tm_parcel_empty_text))
  }

  @Test
  fun lifeClockTodayShowsTheClockAndTodaysTasks() {
    // With a fixed birth date the time changes daily, so only its hh:mm shape is checked.
    val life = JSONObject().put("birthDate", "1990-01-01").put("lifespanYears", 80)
    val view = show(harness, WidgetKind.LIFE_CLOCK_TODAY, snapshot("u1", milk, task("t2", "Call mum", noon)).put("lifeClock", life))
    assertTrue(shown(view, R.id.tm_lct_time).single().matches(Regex("""\d\d:\d\d""")))
    assertEquals(listOf("Buy milk"), shown(view, R.id.tm_row_title))
    // Of two tasks, one row is shown and the other counts as +1.
    assertEquals("+1", view.findViewById<TextView>(R.id.tm_lct_more).text.toString())
  }
}
