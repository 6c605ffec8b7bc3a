/*
 * Plain JVM tests of the refresh rules kept in pure functions. They cover the next redraw boundary
 * from task times, bounded retry backoff, the fallback order among alarm setters, the call order
 * of reconcile, and widget presence from per-kind id queries. Platform calls are passed in as
 * lambdas that record into lists, so the tests check which calls happen, in what order and with
 * what arguments, without any Android alarm manager.
 */
package expo.modules.timemindwidget

import expo.modules.timemindwidget.WidgetRefreshScheduler.RetryState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetRefreshRulesTest {
  /**
   * Uses the id as both of the first two fields. When start is given, the fourth argument and the
   * schedule both end one hour after it; a null start gives neither.
   */
  private fun task(id: String, start: Long?, done: Boolean = false) = WidgetTask(
    id, id, "", start?.let { it + 3_600_000 }, 0, done, start, false, start?.let { WidgetTaskSchedule(it, it + 3_600_000, null) },
  )

  @Test
  fun nextBoundaryIsTheNextStartOrEndOfTodayElseMidnight() {
    val day = WidgetSchedule.startOfDay(System.currentTimeMillis())
    val now = day + 10 * 3_600_000L
    // With no tasks, the boundary is five seconds after the next midnight.
    val midnight = WidgetSchedule.startOfDay(now, 1) + 5000
    assertEquals(midnight, WidgetSchedule.nextBoundary(emptyList(), now))
    // 09:00–10:00 has passed, 11:00 starts next; a completed 10:30 task does not count.
    val tasks = listOf(task("a", day + 9 * 3_600_000L), task("b", day + 11 * 3_600_000L), task("c", day + 10 * 3_600_000L + 1_800_000, done = true))
    // At 10:00 task b's 11:00 start is the next boundary, plus one second.
    assertEquals(day + 11 * 3_600_000L + 1000, WidgetSchedule.nextBoundary(tasks, now))
    // A running task's end is the boundary.
    assertEquals(day + 11 * 3_600_000L + 1000, WidgetSchedule.nextBoundary(listOf(task("a", day + 10 * 3_600_000L)), now + 60_000))
  }

  @Test
  fun retryBackoffIsBounded() {
    // The first failure, at elapsed 1 000, schedules a retry 60 s later, at 61 000.
    val first = WidgetRefreshScheduler.nextRetry(RetryState(0, 0), 1_000)
    assertEquals(61_000L, first.atElapsed)
    // A pending retry is kept rather than pushed later.
    assertEquals(61_000L, WidgetRefreshScheduler.nextRetry(first.state, 30_000).atElapsed)
    // After the pending time has passed, the waits grow: 300 s from 70 000 gives 370 000, then 900
    // s from 400 000 gives 1 300 000.
    val second = WidgetRefreshScheduler.nextRetry(first.state, 70_000)
    assertEquals(370_000L, second.atElapsed)
    val third = WidgetRefreshScheduler.nextRetry(second.state, 400_000)
    assertEquals(1_300_000L, third.atElapsed)
    // After three attempts no further retry is scheduled.
    assertNull(WidgetRefreshScheduler.nextRetry(third.state, 2_000_000).atElapsed)
  }

  @Test
  fun boundaryAlarmExactElseWindowElseSet() {
    val calls = mutableListOf<String>()
    // Wires each setter to a recording lambda. failExact makes setExact throw SecurityException.
    fun arm(exact: Boolean, at: Long, failExact: Boolean = false) = WidgetRefreshScheduler.armBoundary(
      exact, at, 0,
      setExact = { if (failExact) throw SecurityException() else calls += "exact" },
      setWindow = { calls += "window$it" },
      set = { calls += "set" },
    )
    arm(true, 60_000)
    arm(true, 60 * 60_000, failExact = true)
    arm(false, 60_000)
    // A successful exact call records "exact". A failing exact call for an alarm an hour away
    // falls back to a 600 000 ms window, and exact false uses plain set.
    assertEquals(listOf("exact", "window600000", "set"), calls)
  }

  @Test
  fun reconcileCancelsClearsOrRetries() {
    val log = mutableListOf<String>()
    // Maps every reconcile step to a log entry, and readRetry always starts from a default
    // RetryState.
    fun run(presence: WidgetPresence, ok: Boolean, boundaryFails: Boolean = false) = WidgetRefreshScheduler.reconcile(
      presence, ok, 0,
      readRetry = { RetryState() },
      writeRetry = { log += "write${it.attempts}" },
      scheduleBoundary = { if (boundaryFails) error("no alarms") else log += "boundary" },
      cancelBoundary = { log += "cancelBoundary" },
      scheduleRetry = { log += "retry$it" },
      cancelRetry = { log += "cancelRetry" },
      onFailure = { log += "failed" },
    )
    assertTrue(run(WidgetPresence.NONE, true))
    // With no widgets, both alarms are cancelled and the retry state is written back with 0
    // attempts, and the result is true.
    assertEquals(listOf("cancelBoundary", "cancelRetry", "write0"), log.toList())
    log.clear()
    assertTrue(run(WidgetPresence.INSTALLED, true))
    // Installed widgets arm the boundary, clear any retry and reset attempts.
    assertEquals(listOf("boundary", "cancelRetry", "write0"), log.toList())
    log.clear()
    assertFalse(run(WidgetPresence.INSTALLED, true, boundaryFails = true))
    // When arming the boundary throws, onFailure runs and a retry is armed 60 000 ms out. One
    // attempt is recorded and the result is false.
    assertEquals(listOf("failed", "retry60000", "write1"), log.toList())
  }

  @Test
  fun presenceFromTheKindQueries() {
    // Takes one IntArray per widget kind, where null makes installedIds throw as a failed query.
    // It captures the presence that refreshWidgets hands to schedule.
    fun presence(vararg ids: IntArray?): WidgetPresence {
      var seen: WidgetPresence? = null
      WelvoVelWidgetRenderer.refreshWidgets(
        kinds = ids.toList(), installedIds = { it ?: error("query failed") }, update = { _, _, _ -> true },
        schedule = { p, _, _ -> seen = p; true }, onFailure = { _, _ -> },
      )
      return seen!!
    }
    assertEquals(WidgetPresence.NONE, presence(IntArray(0), IntArray(0)))
    // An empty kind plus a failed query gives UNKNOWN, but any id found gives INSTALLED even when
    // another query fails.
    assertEquals(WidgetPresence.UNKNOWN, presence(IntArray(0), null))
    assertEquals(WidgetPresence.INSTALLED, presence(intArrayOf(5), null))
  }
}
