/*
 * End-to-end tests drive the alarm module the way the app does: through the harness's JavaScript
 * calls, AlarmManager operations, notification actions, the alarm activity and a boot broadcast.
 * Each test starts the Robolectric clock at `t0` and arms plans for owner "o1" through `set`.
 * `ring` moves the clock to an alarm's trigger time, sends its PendingIntent and builds the
 * service from the start intent the receiver issued. Receiver work goes to `TaskAlarms.executor`
 * and only shows up after `drain`, so each broadcast or action is drained before its results are
 * checked. Every service built in `ring` is kept in `services` and destroyed in `tearDown`.
 */
package expo.modules.timemindalarm

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.SystemClock
import android.os.VibratorManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvovel.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.util.Date

/** The alarm jobs as JavaScript, AlarmManager, the notification and the screen start them. */
@RunWith(RobolectricTestRunner::class)
// Instrumented so the package reads Robolectric's clock, which the tests move.
@Config(instrumentedPackages = ["expo.modules.timemindalarm"])
class TaskAlarmJobsTest {
  private val t0 = 1_800_000_000_000L
  private lateinit var harness: AppHarness
  private val services = mutableListOf<ServiceController<TaskAlarmService>>()
  /**
   * A getter, so it reads the current harness's AlarmManager shadow on each use.
   */
  private val alarms get() = shadowOf(harness.app.getSystemService(AlarmManager::class.java))

  @Before
  fun setUp() {
    // The clock is set before the harness exists, so nothing reads a different start time.
    SystemClock.setCurrentTimeMillis(t0)
    // Exact alarms are allowed, so `setAlarms` can arm each plan at its exact time.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    harness = AppHarness()
    // The notification permission lets the foreground notification be posted and inspected.
    shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  @After
  fun tearDown() = services.forEach { it.destroy() }

  /**
   * A plan JSON due `inMs` after `t0`, with every field `fromMap` requires.
   */
  private fun plan(id: String, inMs: Long, taskId: String = "task-$id") =
    """{"id":"$id","taskId":"$taskId","title":"Title $id","fireAtMs":${t0 + inMs},"sourceAtMs":$t0,"stopLabel":"Stop","snoozeLabel":"Snooze"}"""

  /**
   * The arguments are the JSON array `[owner, plans]`, always for owner "o1".
   */
  private fun set(vararg plans: String) = harness.call("WelvoVelAlarm", "setAlarms", """["o1",[${plans.joinToString(",")}]]""")

  @Suppress("UNCHECKED_CAST")
  private fun list(function: String = "listAlarms") =
    harness.value("WelvoVelAlarm", function, """["o1"]""") as List<Map<String, Any?>>

  /** Lets the receivers' background work and what it posts back finish. */
  private fun drain() = repeat(3) {
    // Blocks on an empty task sent to the executor and then idles the main looper; three rounds
    // cover work that posts more work.
    TaskAlarms.executor.submit {}.get()
    harness.idle()
  }

  /** At the armed alarm's time: fires it, then starts the service the receiver asked for. */
  private fun ring(
    alarm: ShadowAlarmManager.ScheduledAlarm = alarms.scheduledAlarms.first(),
    failForeground: Boolean = false,
  ): TaskAlarmService {
    // Moves the clock to the trigger time, so the receiver sees the alarm as due.
    SystemClock.setCurrentTimeMillis(alarm.triggerAtTime)
    // Sends the operation the way AlarmManager would at that time.
    alarm.operation!!.send()
    drain()
    // The receiver's service start is only recorded by Robolectric, so the test builds the service
    // from that same intent.
    val start = shadowOf(harness.app).nextStartedService
    assertEquals(TaskAlarmService::class.java.name, start.component?.className)
    val service = Robolectric.buildService(TaskAlarmService::class.java, start).also { services += it }.create()
    // Makes `startForeground` throw, as it can when a foreground start is not allowed.
    if (failForeground) shadowOf(service.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    return service.startCommand(0, 1).get().also { harness.idle() }
  }

  /**
   * Collects the text of every TextView under `view`, depth first.
   */
  private fun texts(view: View): List<String> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.text?.toString())

  @Test
  fun armsEachPlanExactlyListsThemAndRefusesBadPlans() {
    // A null `errorCode` means the call resolved.
    assertNull(set(plan("a", 60_000), plan("b", 120_000)).errorCode)
    assertEquals(listOf(t0 + 60_000, t0 + 120_000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    // An `alarmClockInfo` on each alarm shows it was armed as an alarm clock.
    assertTrue(alarms.scheduledAlarms.all { it.alarmClockInfo != null })
    assertEquals(
      "com.welvovel.MainActivity",
      shadowOf(alarms.scheduledAlarms.first().alarmClockInfo!!.showIntent).savedIntent.component?.className,
    )
    assertEquals(listOf("a" to false, "b" to false), list().map { it["id"] to it["ringing"] })

    // A plan without an id is refused with this message.
    assertEquals("Invalid alarm id", set(plan("c", 60_000).replace(""""id":"c",""", "")).errorMessage)
    // A fractional fire time is refused.
    assertNotNull(set(plan("c", 60_000).replace("${t0 + 60_000}", "1.5")).errorCode)
    // The refused calls left the two stored plans in place.
    assertEquals(2, list().size)
  }

  @Test
  fun firingRingsWithNotificationSoundVibrationAndScreen() {
    // Media info for the default alarm sound, so that player can prepare and start.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(harness.app, Settings.System.DEFAULT_ALARM_ALERT_URI),
      ShadowMediaPlayer.MediaInfo(60_000, 0),
    )
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    set(plan("a", 60_000))
    val service = ring()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("task-alarms", notification.channelId)
    // The order Stop then Snooze is the one the snooze test relies on when it takes `actions[1]`.
    assertEquals(listOf("Stop", "Snooze"), notification.actions.map { it.title.toString() })
    assertEquals(true, list().single()["ringing"])
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    val vibrator = shadowOf(harness.app.getSystemService(VibratorManager::class.java).defaultVibrator)
    assertTrue(vibrator.isVibrating)

    // Opens the alarm screen with the intent the notification would launch.
    val screen = Robolectric.buildActivity(
      TaskAlarmActivity::class.java,
      shadowOf(notification.contentIntent).savedIntent,
    ).setup().get()
    // The expected time uses the device's own time format.
    val time = DateFormat.getTimeFormat(screen).format(Date(t0 + 60_000))
    assertTrue(texts(screen.window.decorView).containsAll(listOf(time, "Title a", "Snooze", "Stop")))
  }

  @Test
  fun soundFallsThroughFailingSourcesToTheTone() {
    set(plan("a", 60_000))
    // No media info is registered here, so each player source fails and the fallback ends at the
    // tone.
    ring()
    harness.idle()
    assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
  }

  @Test
  fun alarmThatCannotGoForegroundFailsAndIsRecordedMissed() {
    set(plan("a", 60_000))
    val service = ring(failForeground = true)
    drain()
    assertTrue(shadowOf(service).isStoppedBySelf)
    // The plan that could not ring is gone from the list and recorded as missed.
    assertEquals(emptyList<Any>(), list())
    assertEquals(listOf("a"), list("takeMissedAlarms").map { it["id"] })
  }

  @Test
  fun snoozeFromNotificationReArmsAndStopFromScreenConsumes() {
    set(plan("a", 60_000))
    val first = ring()
    // `actions[1]` is Snooze.
    shadowOf(first).lastForegroundNotification.actions[1].actionIntent.send()
    drain()
    val snoozed = list().single()
    assertEquals(true, snoozed["snoozed"])
    // The snoozed time is the original fire time plus `SNOOZE_MS`.
    assertEquals(t0 + 60_000 + TaskAlarms.SNOOZE_MS, snoozed["fireAtMs"])
    assertTrue(shadowOf(first).isStoppedBySelf)

    // Rings the re-armed alarm, picked out by its snoozed trigger time.
    val second = ring(alarms.scheduledAlarms.single { it.triggerAtTime == snoozed["fireAtMs"] })
    val screen = Robolectric.buildActivity(
      TaskAlarmActivity::class.java,
      shadowOf(shadowOf(second).lastForegroundNotification.contentIntent).savedIntent,
    ).setup().get()
    // Finds the screen's single Stop button by its text.
    val stop = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "Stop", View.FIND_VIEWS_WITH_TEXT) }.single()
    stop.performClick()
    drain()
    assertEquals(emptyList<Any>(), list())
    assertTrue(shadowOf(second).isStoppedBySelf)
    assertTrue(screen.isFinishing)
  }

  @Test
  fun restoreAfterBootReArmsPendingAndRecordsMissed() {
    set(plan("soon", 2 * 60_000), plan("later", 60 * 60_000))
    // "soon" comes due while its alarm is lost, as a restart drops every alarm (Robolectric's
    // device has been up long past the boot settling time).
    SystemClock.setCurrentTimeMillis(t0 + 10 * 60_000)
    // Cancels every armed alarm, as a restart drops them.
    alarms.scheduledAlarms.forEach { harness.app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
    // The broadcast is limited to the app's package.
    harness.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(harness.app.packageName))
    drain()

    assertEquals(listOf(t0 + 60 * 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
    assertEquals(listOf("later"), list().map { it["id"] })
    // The missed record keeps the original fire time, and a second take returns nothing.
    assertEquals(listOf("soon" to t0 + 2 * 60_000), list("takeMissedAlarms").map { it["id"] to it["fireAtMs"] })
    assertEquals(emptyList<Any>(), list("takeMissedAlarms"))
  }

  @Test
  fun completingTaskFromWidgetCancelsItsAlarmForGood() {
    set(plan("a", 60_000, taskId = "done"), plan("b", 120_000))
    // Called directly, as the widget does when a task is completed.
    cancelCompletedTaskAlarm(harness.app, "o1", "done")
    assertEquals(listOf(t0 + 120_000), alarms.scheduledAlarms.map { it.triggerAtTime })
    // A later sync from JavaScript that still lists the task does not arm it again.
    set(plan("a", 60_000, taskId = "done"), plan("b", 120_000))
    assertEquals(listOf("b"), list().map { it["id"] })
    // Only "b" stays armed.
    assertEquals(1, alarms.scheduledAlarms.size)
  }
}
