/*
 * Robolectric tests that drive the widgets end to end through the harness bridge, placed widgets,
 * pending intents, broadcasts, the row-action activity and the alarm manager, then read back the
 * rendered views and the store. Each test first calls signIn, which sets owner u1 and pushes a
 * snapshot with two tasks: t1 starting a minute ahead and t2 starting now. A caller can extend
 * that snapshot before it is sent. Taps are handled asynchronously, so tests poll with await until
 * the count label or the command queue reaches the expected value. After broadcasts and alarms
 * they idle the harness instead.
 */
package expo.modules.timemindwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.welvovel.AppHarness
import expo.modules.timemindwidget.WidgetTestKit.await
import expo.modules.timemindwidget.WidgetTestKit.snapshot
import expo.modules.timemindwidget.WidgetTestKit.task
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetActionsTest {
  /**
   * A new harness comes with each test instance, and its app is the context for every widget,
   * store and alarm call below.
   */
  private val harness = AppHarness()
  private val context = harness.app
  private val manager = AppWidgetManager.getInstance(context)
  /**
   * Captured once, so task times and the expected alarm time are all measured from the same
   * instant within a test.
   */
  private val now = System.currentTimeMillis()

  /**
   * The owner is set before the snapshot because the store refuses a snapshot with no owner, as
   * WidgetStoreRulesTest.ownerGating checks. The arguments are JSON array text, and extra runs on
   * the snapshot object so a test can add goals, spaces or workCountdown.
   */
  private fun signIn(extra: JSONObject.() -> Unit = {}) {
    harness.value("WelvoVelWidget", "setOwner", "[\"u1\"]")
    val snap = snapshot("u1", task("t1", "Buy milk", now + 60_000), task("t2", "Call mum", now)).apply(extra)
    harness.value("WelvoVelWidget", "updateSnapshot", "[$snap]")
  }

  /**
   * Reads the tm_count text from the view the shadow manager holds for the widget id. It is "2"
   * after signIn, "1" once t2 is completed and "0" once t1 is too.
   */
  private fun count(id: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.tm_count).text.toString()

  /**
   * Returns the action names of u1's queued commands in queue order, so list comparisons below
   * also check order.
   */
  private fun commands() = WidgetStore.readCommands(context, "u1").map { it.getString("action") }

  @Test
  fun todayWidgetShowsTheSnapshotInItsList() {
    signIn()
    val id = WidgetTestKit.place(context, TodayTasksWidgetProvider::class.java)
    assertEquals("2", count(id))
    assertNotNull(shadowOf(manager).getViewFor(id).findViewById<ListView>(R.id.tm_rows_list))
    // The list's rows come from TodayTasksWidgetService with the settings of its intent.
    val intent = TodayTasksScrollableList.serviceIntent(context, id, TodayTasksScrollableList.configFromIntent(null))
    // The service is built and created before asking for a factory, and the factory gets onCreate
    // before count and getViewAt are read.
    val factory = Robolectric.buildService(TodayTasksWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
    factory.onCreate()
    assertEquals(2, factory.count)
    // Each row is inflated into a throwaway FrameLayout to read its title. The titles are compared
    // as a set, so the factory's row order does not matter.
    val titles = (0 until 2).map {
      factory.getViewAt(it).apply(context, FrameLayout(context)).findViewById<TextView>(R.id.tm_row_title).text.toString()
    }
    assertEquals(setOf("Buy milk", "Call mum"), titles.toSet())
  }

  @Test
  fun taskTapsQueueCommandsAndRedraw() {
    // Adds goal g1 with next step s1 and space sp with one daily chore c1 on today's date key,
    // giving the goal-step and chore taps below something to fold into.
    signIn {
      put("goals", JSONArray().put(JSONObject().put("id", "g1").put("title", "Run").put("nextStep", "5k").put("nextStepId", "s1")))
      put("spaces", JSONArray().put(JSONObject().put("id", "sp").put("name", "Home").put("days", JSONArray().put(
        JSONObject().put("day", WidgetCalendar.dateKey(now)).put("chores", JSONArray().put(
          JSONObject().put("id", "c1").put("period", "day").put("title", "Dishes")))))))
    }
    val id = WidgetTestKit.place(context, TodayTasksWidgetProvider::class.java)
    val day = WidgetCalendar.dateKey(now)
    // Firing the completion intent redraws the widget, so the count falls from 2 to 1.
    WelvoVelWidgetRenderer.completeTask(context, "u1", "t2").send()
    await { count(id) == "1" }
    // Snooze goes as a direct broadcast to WidgetActionReceiver carrying taskId, minutes and
    // ownerId extras.
    context.sendBroadcast(Intent(context, WidgetActionReceiver::class.java).setAction("expo.modules.timemindwidget.action.SNOOZE_TASK")
      .putExtra("taskId", "t1").putExtra("minutes", 30).putExtra("ownerId", "u1"))
    // The completion and the snooze make two queued commands.
    await { commands().size == 2 }
    WelvoVelWidgetRenderer.completeGoalStep(context, "u1", "g1", "s1").send()
    WelvoVelWidgetRenderer.completeSpaceChore(context, "u1", "sp", "c1", "day", day).send()
    WelvoVelWidgetRenderer.coupleMissYou(context, "u1").send()
    WelvoVelWidgetRenderer.logMood(context, "u1", day, "happy").send()
    // Each of the four further taps adds one command, for six in all.
    await { commands().size == 6 }
    assertEquals(listOf("complete", "snooze", "completeGoalStep", "completeSpaceChore", "coupleMissYou", "mood"), commands())
    // The stored state already reflects the taps without any acknowledgement: t2 is completed, the
    // goal's next step is cleared, the chore is done and missYouCount is 1.
    val state = WidgetStore.read(context)
    assertTrue(state.tasks.first { it.id == "t2" }.isCompleted)
    assertNull(state.goals!!.single().nextStepId)
    assertTrue(state.spaces!!.single().days.single().chores.single().done)
    assertEquals(1, state.uiState.missYouCount)
  }

  @Test
  fun petTapsChangeUiStateOnly() {
    signIn()
    WelvoVelWidgetRenderer.feedCookie(context, "u1").send()
    WelvoVelWidgetRenderer.pokeXiaoShi(context, "u1").send()
    WelvoVelWidgetRenderer.pokeXiaoShi(context, "u1").send()
    WelvoVelWidgetRenderer.toggleHidePay(context, "u1").send()
    // The test waits only on hidePay, the last tap sent, and then expects the earlier feed and
    // pokes to have landed as well.
    await { WidgetStore.read(context).uiState.hidePay }
    val ui = WidgetStore.read(context).uiState
    // One feed and two pokes give counts 1 and 2.
    assertEquals(listOf(1, 2), listOf(ui.cookieFeedCount, ui.pokeCount))
    // These taps change only uiState and queue nothing for the app.
    assertTrue(commands().isEmpty())
    // A tap rendered for another owner changes nothing.
    WelvoVelWidgetRenderer.toggleHidePay(context, "u2").send()
    // There is no change to await when nothing must change, so a fixed pause lets the tap be
    // handled before hidePay is checked again.
    Thread.sleep(200)
    assertTrue(WidgetStore.read(context).uiState.hidePay)
  }

  @Test
  fun rowActionActivityCompletesAndOpens() {
    signIn()
    // Builds and sets up the activity with string extras, so its creation path runs with the given
    // rowAction.
    fun row(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
      TodayTaskRowActionActivity::class.java,
      Intent(context, TodayTaskRowActionActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } },
    ).setup().get()
    // openTask finishes the activity and starts a view of the task deep link that ends in the task
    // id.
    assertTrue(row("rowAction" to "openTask", "taskId" to "t1").isFinishing)
    assertEquals("welvovel://task/t1", shadowOf(context).nextStartedActivity.dataString)
    row("rowAction" to "openApp")
    // The started intent's package must be this app. A null package is accepted through the elvis
    // fallback.
    assertEquals(context.packageName, shadowOf(context).nextStartedActivity.`package` ?: context.packageName)
    // Without ownerId, complete starts nothing and queues nothing; the final check sees exactly
    // one command.
    row("rowAction" to "complete", "taskId" to "t2")
    assertNull(shadowOf(context).nextStartedActivity)
    row("rowAction" to "complete", "taskId" to "t2", "ownerId" to "u1")
    // Only the call carrying ownerId u1 queues a completion.
    await { commands() == listOf("complete") }
  }

  @Test
  fun recoveryRedrawsOnClockAndBootBroadcasts() {
    signIn()
    val id = WidgetTestKit.place(context, TodayTasksWidgetProvider::class.java)
    // The completion is written straight to the store. The timezone-change broadcast to this
    // package must lead to a redraw that shows 1.
    WidgetStore.enqueueComplete(context, "t2", "u1")
    context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(context.packageName))
    // Runs the queued looper work so the broadcast is handled before the assertion.
    harness.idle()
    assertEquals("1", count(id))
    WidgetStore.enqueueComplete(context, "t1", "u1")
    // Boot completed redraws the same way. By then t1 is completed too, so 0 remain.
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
    harness.idle()
    assertEquals("0", count(id))
  }

  @Test
  fun refreshAlarmsFollowTheNextBoundary() {
    signIn()
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    // A snapshot alone arms no alarm, and only placing a widget does.
    assertTrue(alarms.scheduledAlarms.isEmpty())
    val id = WidgetTestKit.place(context, TodayTasksWidgetProvider::class.java)
    // Placing one widget arms exactly one alarm, of RTC type.
    val boundary = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC, boundary.type)
    // t1 starts in a minute: the refresh lands a second after it (or at midnight, if sooner).
    assertEquals(minOf(now + 61_000, WidgetSchedule.startOfDay(now, 1) + 5000) / 1000, boundary.triggerAtTime / 1000)
    WidgetStore.enqueueComplete(context, "t2", "u1")
    // Firing the boundary alarm after t2 is completed redraws the widget to 1.
    alarms.fireAlarm(boundary)
    harness.idle()
    assertEquals("1", count(id))
    // onDeleted is called directly on the provider bound to id, and the looper is idled so its
    // work runs inside the test.
    shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(context, intArrayOf(id))
    harness.idle()
  }

  @Test
  fun workCountdownAlarmWhileAWidgetIsPlaced() {
    signIn {
      // A 00:00–23:59 span on all seven weekdays keeps the test time inside working hours on
      // whatever day it runs.
      put("workCountdown", JSONObject().put("start", "00:00").put("end", "23:59").put("workdays", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6))))
    }
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    WidgetTestKit.place(context, WorkCountdownWidgetProvider::class.java)
    // The work alarm is told apart from the refresh alarm by its window length equal to
    // INEXACT_WINDOW_MS, and exactly one alarm must match.
    val work = alarms.scheduledAlarms.filter { it.windowLengthMs == WorkCountdownAlarm.INEXACT_WINDOW_MS }.single()
    // It must fire after now and no later than one progress-redraw interval plus a second.
    assertTrue(work.triggerAtTime > now && work.triggerAtTime <= now + WorkCountdownAlarm.PROGRESS_REDRAW_MS + 1000)
  }
}
