/*
 * Calls WelvoVelActivity's functions through AppHarness and checks the countdown notification, its
 * buttons and the time-up alarm kept in step with each counter. Helpers build startActivity's
 * JSON, pass arguments as a JSON array, and read the posted notification and scheduled alarms from
 * Robolectric's shadows. send fires a PendingIntent and blocks until the receiver's worker
 * finishes, so the card and alarms are updated before the asserts. passes moves the main looper's
 * clock forward and runs what falls due.
 */
package expo.modules.timemindactivity

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.os.SystemClock
import com.welvovel.AppHarness
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** LiveCountdown reads System.currentTimeMillis: instrumenting its package puts it on Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.timemindactivity"])
class LiveCountdownTest {
  /**
   * Rebuilt in setUp, so each test gets its own app start.
   */
  private lateinit var harness: AppHarness
  private val manager get() = harness.app.getSystemService(NotificationManager::class.java)
  /**
   * A getter, so each read returns the alarms scheduled at that moment.
   */
  private val alarms get() = shadowOf(harness.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

  @Before
  fun setUp() {
    harness = AppHarness()
    // Granted so counters can post; the isSupported test denies it again.
    shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  /** The clock the instrumented code reads. */
  private fun now() = ShadowSystem.currentTimeMillis()

  /**
   * extra is raw JSON inserted after taskTitle, so it must begin with a comma.
   */
  private fun command(endMs: Long = now() + 600_000, taskId: String = "t1", extra: String = "") =
    """{"attributes":{"taskId":"$taskId","ownerId":"u1","taskTitle":"Write"$extra},
       "initialState":{"estimatedEndDate":"${LiveCountdown.isoString(endMs)}"}}"""

  /**
   * E.g. call("readCommands", "u1") sends ["u1"]. value fails the test if the promise rejects or
   * does not settle.
   */
  private fun call(function: String, vararg args: Any) =
    harness.value("WelvoVelActivity", function, JSONArray(args.toList()).toString())

  /**
   * The activity id, or "" when a start is refused.
   */
  private fun start(json: String = command()) = call("startActivity", json) as String

  @Suppress("UNCHECKED_CAST")
  private fun list() = call("listActivities") as List<Map<String, String>>

  /**
   * single() fails the test unless exactly one notification is posted.
   */
  private fun card(): Notification = shadowOf(manager).allNotifications.single()
  private fun text() = card().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  private fun buttons() = card().actions.map { it.title.toString() }
  private fun button(title: String) = card().actions.single { it.title == title }.actionIntent

  /** Sends a notification or alarm PendingIntent and waits for LiveCountdownReceiver's worker. */
  private fun send(intent: PendingIntent) {
    intent.send()
    harness.idle()
    // originalPendingResult is the result goAsync handed the worker. Its future completes when
    // pending.finish runs, and the wait lasts at most five seconds.
    val receiver = shadowOf(harness.app).registeredReceivers.single { it.broadcastReceiver is LiveCountdownReceiver }.broadcastReceiver
    shadowOf(shadowOf(receiver).originalPendingResult).future.get(5, TimeUnit.SECONDS)
    harness.idle()
  }

  private fun passes(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun isSupportedAndSupportsScheduling() {
    assertEquals(true, call("isSupported"))
    assertEquals(false, call("supportsScheduling"))
  }

  @Test
  fun isSupportedNeedsPermissionEnabledNotificationsAndAnOpenChannel() {
    // Each of three conditions alone turns isSupported false: a denied permission (where start
    // also returns ""), a channel at IMPORTANCE_NONE, and disabled notifications.
    shadowOf(harness.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(false, call("isSupported"))
    assertEquals("", start())
    shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    manager.createNotificationChannel(
      NotificationChannel(LiveCountdown.CHANNEL_ID, "x", NotificationManager.IMPORTANCE_NONE)
    )
    assertEquals(false, call("isSupported"))
    // The channel is deleted first so only the disabled setting is in play.
    manager.deleteNotificationChannel(LiveCountdown.CHANNEL_ID)
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, call("isSupported"))
  }

  @Test
  fun startActivityPostsTheOngoingCountdownAndArmsTimeUp() {
    // The clock stays still until passes runs, so the alarm must be set for exactly this end.
    val end = now() + 600_000
    val id = start(command(end))
    assertTrue(id.startsWith("android-"))
    val card = card()
    assertEquals(LiveCountdown.CHANNEL_ID, card.channelId)
    assertTrue(card.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("Write", card.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertTrue(text().startsWith("Ends at "))
    assertEquals(listOf("Pause", "Complete"), buttons())
    val icon = harness.app.resources.getIdentifier("notification_icon", "drawable", harness.app.packageName)
    assertNotEquals(0, icon)
    assertEquals(icon, card.smallIcon.resId)
    val alarm = alarms.single()
    assertEquals(end, alarm.triggerAtTime)
    assertEquals(LiveCountdown.ACTION_TIME_UP, shadowOf(alarm.operation).savedIntent.action)
    // The same task again gets the running counter, not a second one.
    assertEquals(id, start(command(end)))
    assertEquals(1, shadowOf(manager).size())
  }

  @Test
  fun startActivityRefusesWhatTheCodeDoesNotRun() {
    // Refused: a countdown kind, a scheduled start, a deadline without ownerId and an unparseable
    // deadline. None of them posts a card.
    assertEquals("", start(command(extra = ""","activityKind":"countdown"""")))
    assertEquals("", start(command(extra = ""","scheduledStart":"2030-01-01T10:00:00Z"""")))
    assertEquals("", start("""{"attributes":{"taskId":"t1"},"initialState":{"deadline":"2030-01-01T10:00:00Z"}}"""))
    assertEquals("", start("""{"attributes":{"taskId":"t1","ownerId":"u1"},"initialState":{"deadline":"soon"}}"""))
    assertEquals(0, shadowOf(manager).size())
    // Malformed JSON rejects the promise rather than returning "". harness.call is used here
    // because value would fail on the rejection.
    assertTrue(harness.call("WelvoVelActivity", "startActivity", """["{not json"]""").errorCode != null)
  }

  @Test
  fun updateActivityRepostsTitleAndEnd() {
    val id = start()
    val end = now() + 1_200_000
    call("updateActivity", id, """{"title":"Edit","estimatedEndDate":"${LiveCountdown.isoString(end)}"}""")
    assertEquals("Edit", card().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals(end, alarms.single().triggerAtTime)
  }

  @Test
  fun endActivityCancelsOnlyThatCounter() {
    val first = start()
    val second = start(command(taskId = "t2"))
    // Ending one counter leaves the other's card and alarm.
    call("endActivity", first)
    assertEquals(listOf(second), list().map { it["activityId"] })
    assertEquals(1, shadowOf(manager).size())
    assertEquals(1, alarms.size)
  }

  @Test
  fun endAllCancelsEveryCounter() {
    start()
    start(command(taskId = "t2"))
    call("endAll")
    assertEquals(emptyList<Any>(), list())
    assertEquals(0, shadowOf(manager).size())
    assertEquals(0, alarms.size)
  }

  @Test
  fun listActivitiesDescribesEachCounter() {
    val id = start()
    val entry = list().single()
    assertEquals(id, entry["activityId"])
    assertEquals("t1", entry["taskId"])
    assertEquals("u1", entry["ownerId"])
    assertEquals("Write", entry["taskTitle"])
    // No activityKind was given, and the listing reports "timer".
    assertEquals("timer", entry["activityKind"])
    assertEquals(LiveCountdown.PHASE_ACTIVE, entry["phase"])
  }

  @Test
  fun pauseAndResumeButtons() {
    start()
    // No time has passed, so the full ten minutes remain. The alarm is cancelled while paused and
    // re-armed on resume.
    send(button("Pause"))
    assertEquals(listOf("Resume", "Complete"), buttons())
    assertEquals("Paused · 10:00 left", text())
    assertEquals(0, alarms.size)
    send(button("Resume"))
    assertEquals(listOf("Pause", "Complete"), buttons())
    assertEquals(1, alarms.size)
  }

  @Test
  fun pausedTimeShiftsTheEnd() {
    val id = start(command(now() + 600_000))
    // Same value as the started end, since the clock has not moved.
    val end = now() + 600_000
    send(button("Pause"))
    // Three minutes paused push the alarm from end to end + 180000.
    passes(180_000)
    send(button("Resume"))
    assertEquals(end + 180_000, alarms.single().triggerAtTime)
    // A later end date from JS is credited with the paused time too.
    val newEnd = now() + 300_000
    call("updateActivity", id, """{"estimatedEndDate":"${LiveCountdown.isoString(newEnd)}"}""")
    assertEquals(newEnd + 180_000, alarms.single().triggerAtTime)
  }

  @Test
  fun completeButtonQueuesACommandAndEndsTheCounter() {
    start()
    // Complete clears the card, alarm and listing, and queues a command for owner u1.
    send(button("Complete"))
    assertEquals(0, shadowOf(manager).size())
    assertEquals(0, alarms.size)
    assertEquals(emptyList<Any>(), list())
    @Suppress("UNCHECKED_CAST")
    val command = (call("readCommands", "u1") as List<Map<String, String>>).single()
    assertTrue(command["id"]!!.startsWith("android-complete-"))
    // id and createdAt vary per run, so they are removed before comparing.
    assertEquals(mapOf("ownerId" to "u1", "taskId" to "t1", "action" to "complete"), command - "id" - "createdAt")
  }

  @Test
  fun readAndAcknowledgeCommandsPerNamespace() {
    start()
    send(button("Complete"))
    // Commands are kept per owner: u2 reads none, and acknowledging under u2 removes nothing from
    // u1.
    assertEquals(emptyList<Any>(), call("readCommands", "u2"))
    @Suppress("UNCHECKED_CAST")
    val id = (call("readCommands", "u1") as List<Map<String, String>>).single()["id"]!!
    call("acknowledgeCommands", "u2", listOf(id))
    assertEquals(1, (call("readCommands", "u1") as List<*>).size)
    call("acknowledgeCommands", "u1", listOf(id))
    assertEquals(emptyList<Any>(), call("readCommands", "u1"))
  }

  @Test
  fun swipeMarksTheCounterDismissedAndAStartReplacesIt() {
    val id = start()
    // Taken before cancelAll, which leaves no posted card to read it from.
    val delete = card().deleteIntent
    manager.cancelAll()
    send(delete)
    assertEquals(LiveCountdown.PHASE_DISMISSED, list().single()["phase"])
    assertEquals(0, alarms.size)
    // An update does not repost a dismissed counter.
    call("updateActivity", id, """{"title":"Edit"}""")
    assertEquals(0, shadowOf(manager).size())
    // A new start for the same task gets a new id and replaces the dismissed counter.
    val again = start()
    assertNotEquals(id, again)
    assertEquals(listOf(again), list().map { it["activityId"] })
  }

  @Test
  fun reconcileMarksSwipedNotificationsDismissedAfterTheGrace() {
    start()
    manager.cancelAll()
    // Cancelling without the delete intent is only noticed later. The counter is still active at
    // once and dismissed after six seconds of looper time.
    assertEquals(LiveCountdown.PHASE_ACTIVE, list().single()["phase"])
    passes(6_000)
    assertEquals(LiveCountdown.PHASE_DISMISSED, list().single()["phase"])
    assertEquals(0, alarms.size)
  }

  @Test
  fun timeUpAlarmFinishesOnlyWithinASecondOfTheEnd() {
    start()
    // Fired ten minutes early, the alarm is ignored: the counter stays active and stays armed.
    send(alarms.single().operation!!)
    assertEquals(LiveCountdown.PHASE_ACTIVE, list().single()["phase"])
    assertEquals(1, alarms.size)
    call("endAll")
    // An end 500 ms ahead is within a second, so firing now turns it time-up with only Complete
    // left.
    start(command(now() + 500))
    send(alarms.single().operation!!)
    assertEquals(LiveCountdown.PHASE_TIME_UP, list().single()["phase"])
    assertEquals("Time's up", text())
    assertEquals(listOf("Complete"), buttons())
  }

  @Test
  fun overdueCountersTurnTimeUpWithoutTheAlarm() {
    start(command(now() + 120_000))
    // The alarm's PendingIntent is never sent here. Advancing the looper 121 seconds alone turns
    // the card to Time's up.
    passes(121_000)
    assertEquals("Time's up", text())
    start(command(now() + 600_000, taskId = "t2"))
    // With the clock 601 seconds on, both counters are past their ends and list as stale.
    SystemClock.setCurrentTimeMillis(now() + 601_000)
    assertEquals(listOf("stale", "stale"), list().map { it["phase"] })
  }
}
