/*
 * Robolectric tests of WidgetStore called directly on the application context. They cover owner
 * gating and deduplicated completions. They also cover folding of snooze, mood, goal-step and
 * chore commands into the stored state when queued, with acknowledgement removing commands without
 * applying them again. The last test cancels a completed task's scheduled reminders through the
 * notifications scheduling delegate. The owner helper sets owner u1 before the snapshot and
 * asserts that the snapshot was accepted.
 */
package expo.modules.timemindwidget

import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.delegates.ExpoSchedulingDelegate
import expo.modules.timemindwidget.WidgetTestKit.iso
import expo.modules.timemindwidget.WidgetTestKit.snapshot
import expo.modules.timemindwidget.WidgetTestKit.task
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetStoreRulesTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun owner(vararg tasks: JSONObject, extra: JSONObject.() -> Unit = {}) {
    WidgetStore.setOwner(context, "u1")
    assertTrue(WidgetStore.updateSnapshot(context, snapshot("u1", *tasks).apply(extra)))
  }

  @Test
  fun ownerGating() {
    // Nothing is accepted before an owner is set; labels are kept even from a refused snapshot.
    val refused = snapshot("u1", task("t1", "A")).put("labels", JSONObject().put("today", "Heute"))
    assertFalse(WidgetStore.updateSnapshot(context, refused))
    assertEquals("Heute", WidgetStore.read(context).labels["today"])
    owner(task("t1", "A"))
    // A different owner is refused, and so is an unknown mood value even for u1.
    assertFalse(WidgetStore.enqueueComplete(context, "t1", "u2"))
    assertFalse(WidgetStore.enqueueLogMood(context, "2026-01-01", "happy", "u2"))
    assertFalse(WidgetStore.enqueueLogMood(context, "2026-01-01", "grumpy", "u1"))
    assertTrue(WidgetStore.readCommands(context, "u1").isEmpty())
    // A completion is queued once however often it is tapped.
    assertTrue(WidgetStore.enqueueComplete(context, "t1", "u1"))
    assertTrue(WidgetStore.enqueueComplete(context, "t1", "u1"))
    // The second tap returns true but adds no second command.
    assertEquals(1, WidgetStore.readCommands(context, "u1").size)
    // Purging another owner leaves the current owner alone.
    WidgetStore.purgeOwner(context, "u2")
    assertEquals(1, WidgetStore.readCommands(context, "u1").size)
    // The current owner stays "u1".
    assertEquals("u1", WidgetStore.read(context).ownerId)
  }

  @Test
  fun snoozeFoldsOnceAndReplaysAsNoOp() {
    val now = System.currentTimeMillis()
    owner(task("t1", "A").put("deadline", iso(now + 600_000)))
    assertTrue(WidgetStore.enqueueSnooze(context, "t1", 30, "u1", now))
    val snoozed = WidgetStore.read(context).tasks.single().deadline!!
    // A deadline ten minutes ahead moves 30 minutes later, to now + 2 400 000, compared in whole
    // seconds.
    assertEquals((now + 600_000 + 30 * 60_000) / 1000, snoozed / 1000)
    // Acknowledging every queued id empties the queue and leaves the already folded deadline where
    // it is, without adding another 30 minutes.
    WidgetStore.acknowledgeCommands(context, "u1", WidgetStore.readCommands(context, "u1").map { it.getString("id") })
    assertEquals(snoozed, WidgetStore.read(context).tasks.single().deadline)
    assertTrue(WidgetStore.readCommands(context, "u1").isEmpty())
  }

  @Test
  fun moodGoalAndChoreFolding() {
    val day = "2026-03-02"
    owner {
      put("mood", JSONObject().put("today", day).put("days", JSONArray().put(JSONObject().put("dateKey", day).put("mood", "sad"))))
      put("goals", JSONArray().put(JSONObject().put("id", "g1").put("title", "Run").put("nextStep", "5k")
        .put("nextStepId", "s1").put("stepCount", 4).put("completedStepCount", 1)))
      put("spaces", JSONArray().put(JSONObject().put("id", "sp").put("name", "Home").put("days", JSONArray()
        .put(JSONObject().put("day", day).put("chores", JSONArray().put(JSONObject().put("id", "c1").put("period", "day").put("title", "Dishes"))))
        .put(JSONObject().put("day", "2026-03-03").put("chores", JSONArray().put(JSONObject().put("id", "c1").put("period", "day").put("title", "Dishes")))))))
    }
    // The queued "happy" replaces the snapshot's "sad" for that day.
    WidgetStore.enqueueLogMood(context, day, "happy", "u1")
    WidgetStore.enqueueCompleteGoalStep(context, "g1", "s2", "u1")
    // s2 is not the goal's next step, and the repeated s1 counts once, so completed steps go from
    // 1 to 2 of 4, which is 50%.
    WidgetStore.enqueueCompleteGoalStep(context, "g1", "s1", "u1")
    WidgetStore.enqueueCompleteGoalStep(context, "g1", "s1", "u1")
    // Only the chore on the given day is marked done; the same chore id on 2026-03-03 stays open.
    WidgetStore.enqueueCompleteSpaceChore(context, "sp", "c1", "day", day, "u1")
    WidgetStore.acknowledgeCommands(context, "u1", WidgetStore.readCommands(context, "u1").map { it.getString("id") })
    val state = WidgetStore.read(context)
    assertEquals(listOf("happy"), state.mood!!.days.filter { it.dateKey == day }.map { it.mood })
    val goal = state.goals!!.single()
    assertNull(goal.nextStepId)
    assertEquals(50, goal.progress)
    assertEquals(listOf(true, false), state.spaces!!.single().days.map { it.chores.single().done })
  }

  @Test
  fun completionCancelsOnlyThatTasksReminders() {
    owner(task("t1", "A"))
    // The delegate holds real scheduled requests. r1 matches owner, task and a reminder type, r2
    // is a daily summary, r3 belongs to u2 and r4 has no body.
    val delegate = ExpoSchedulingDelegate(context)
    fun schedule(id: String, body: JSONObject?) = delegate.scheduleNotification(NotificationRequest(id, NotificationContent(body)))
    schedule("r1", JSONObject().put("ownerId", "u1").put("taskId", "t1").put("type", "task_reminder"))
    schedule("r2", JSONObject().put("ownerId", "u1").put("taskId", "t1").put("type", "daily_summary"))
    schedule("r3", JSONObject().put("ownerId", "u2").put("taskId", "t1").put("type", "task_deadline"))
    schedule("r4", null)
    WidgetStore.enqueueComplete(context, "t1", "u1")
    // Completing t1 for u1 cancels only r1.
    assertEquals(setOf("r2", "r3", "r4"), delegate.getAllScheduledNotifications().map { it.identifier }.toSet())
    // A body whose taskId is the number 42 and whose type is "task_nudge" is not a match for owner
    // u1 and task "42".
    assertFalse(matchesWidgetTaskReminder(JSONObject().put("ownerId", "u1").put("taskId", 42).put("type", "task_nudge"), "u1", "42"))
  }
}
