/*
 * Unit tests for the pure rules behind the alarm jobs. They cover parsing and bounds of alarm
 * plans, stored-plan round trips, the source history that decides whether a task's alarm was
 * already used, missed-alarm detection and merging, handoff leases, the choice of alarm screen,
 * the full-screen check and the sound fallback order. Every plan is built through `input` and
 * `plan`, with times taken as offsets from the fixed `now`, so each expectation is exact.
 */
package expo.modules.timemindalarm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the alarm jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest {
  /**
   * A fixed epoch in milliseconds, so every plan time below is `now` plus or minus whole minutes.
   */
  private val now = 1_800_000_000_000L
  private val minute = 60_000L

  /**
   * A valid plan map one minute ahead, with times as Doubles the way JavaScript numbers arrive;
   * pairs in `changes` replace the default under the same key, because map `+` lets later entries
   * win.
   */
  private fun input(vararg changes: Pair<String, Any?>) = mapOf<String, Any?>(
    "id" to "a", "taskId" to "t", "title" to "Title", "fireAtMs" to (now + minute).toDouble(),
    "sourceAtMs" to now.toDouble(), "stopLabel" to "Stop", "snoozeLabel" to "Snooze",
  ) + changes

  /**
   * The state is set by `copy` because `fromMap` takes no state, and every plan made here shares
   * taskId "t".
   */
  private fun plan(id: String = "a", fireAtMs: Long = now + minute, state: String = AlarmPlan.PENDING) =
    AlarmPlan.fromMap("o", input("id" to id, "fireAtMs" to fireAtMs)).copy(state = state)

  @Test
  fun planInputTakesOnlyWholePositiveTimesAndBoundedText() {
    // The whole Double time comes back as a Long.
    assertEquals(now + minute, AlarmPlan.fromMap("o", input()).fireAtMs)
    // Each pair replaces one key with a value that must be refused: a fractional time, a zero
    // time, a time too large, a time given as a string, a null id, a blank title, a 513-character
    // taskId and a 129-character stopLabel.
    listOf(
      "fireAtMs" to 1.5, "fireAtMs" to 0.0, "fireAtMs" to 253402300800000.0, "sourceAtMs" to "1",
      "id" to null, "title" to " ", "taskId" to "x".repeat(513), "stopLabel" to "x".repeat(129),
    ).forEach { bad ->
      assertThrows(bad.toString(), IllegalArgumentException::class.java) { AlarmPlan.fromMap("o", input(bad)) }
    }
  }

  @Test
  fun storedPlanKeepsGenerationAndStateAndRefusesUnknownState() {
    // The ringing plan also carries `snoozed` and `ringStartedAtMs`, so the JSON round trip has to
    // keep them too.
    val ringing = plan(state = AlarmPlan.RINGING).copy(snoozed = true, ringStartedAtMs = now)
    assertEquals(ringing, AlarmPlan.fromJson(ringing.toJson()))
    // The map handed to JavaScript turns the state into a `ringing` flag and leaves out
    // `generation`.
    assertEquals(true, ringing.toMap()["ringing"])
    assertFalse(ringing.toMap().containsKey("generation"))
    // A stored state outside the known constants makes reading fail rather than guessing a state.
    assertThrows(IllegalArgumentException::class.java) { AlarmPlan.fromJson(ringing.toJson().put("state", "done")) }
  }

  @Test
  fun historyKeepsRecentUsedSourcesWithinItsBound() {
    // One millisecond past `RETENTION_MS`, so `remember` prunes it.
    val old = AlarmSource("old", now - AlarmSourceHistory.RETENTION_MS - 1)
    // All four plans share taskId "t", so the result has the expired entry gone and a single entry
    // for "t" stamped with `now`, rather than one entry per plan.
    val history = AlarmSourceHistory(setOf(old)).remember(
      listOf(plan("r", state = AlarmPlan.RINGING), plan("c", state = AlarmPlan.CONSUMED), plan("p"), plan("f", state = AlarmPlan.FAILED)),
      now,
    )
    assertEquals(setOf(AlarmSource("t", now)), history.sources)
    // The history is filled to `MAX_SOURCES`, so one more task source makes `remember` throw
    // instead of evicting an entry.
    val full = AlarmSourceHistory((0 until AlarmSourceHistory.MAX_SOURCES).map { AlarmSource("$it", now) }.toSet())
    assertThrows(IllegalStateException::class.java) { full.remember(listOf(plan(state = AlarmPlan.CONSUMED).copy(taskId = "new")), now) }
  }

  @Test
  fun reconcileKeepsSameSourceButChecksAFailedOneAgain() {
    val desired = plan().copy(title = "New title")
    val snoozed = plan().copy(fireAtMs = now + 9 * minute, snoozed = true)
    // A stored snoozed plan keeps its snoozed fire time and flag but takes the new title from the
    // desired plan.
    assertEquals(snoozed.copy(title = "New title"), AlarmSourceHistory().reconcile(snoozed, desired, now))
    // A stored FAILED plan is not kept, and the desired plan takes its place.
    assertEquals(desired, AlarmSourceHistory().reconcile(plan(state = AlarmPlan.FAILED), desired, now))
    // With no stored plan, a task already in the history comes back CONSUMED instead of being
    // armed again.
    assertEquals(AlarmPlan.CONSUMED, AlarmSourceHistory(setOf(AlarmSource("t", now))).reconcile(null, desired, now).state)
    // With no stored plan, a fire time equal to `now` is not in the future, so it also comes back
    // CONSUMED.
    assertEquals(AlarmPlan.CONSUMED, AlarmSourceHistory().reconcile(null, plan(fireAtMs = now), now).state)
  }

  @Test
  fun droppedCountsOnlyDuePlansThatStoppedPending() {
    // Boot is an hour back, so the plan due five minutes ago fell due after the boot.
    val boot = now - 60 * minute
    val due = plan("due", fireAtMs = now - 5 * minute)
    val before = listOf(
      due,
      plan("inGrace", fireAtMs = now - minute),
      plan("tooOld", fireAtMs = now - MissedAlarms.MAX_AGE_MS - 1),
      plan("stillPending", fireAtMs = now - 5 * minute),
    )
    val after = before.filter { it.id == "stillPending" }
    // Only "due" is reported: "inGrace" is just a minute late, "tooOld" is past `MAX_AGE_MS` and
    // "stillPending" is still in `after`.
    assertEquals(listOf("due"), MissedAlarms.dropped(before, after, now, boot).map { it.id })
    // With boot only ten minutes back nothing is reported, not even "due", which is dropped just
    // the same.
    assertEquals(emptyList<MissedAlarm>(), MissedAlarms.dropped(before, after, now, now - 10 * minute))
  }

  @Test
  fun missedListKeepsExistingAndLatestAndIsTakenPerOwner() {
    val existing = MissedAlarm("o", "a", "t", "Kept", now)
    // The incoming copy of `existing` has the same owner and id, and the `LIMIT` entries for owner
    // "p" are all newer (times `now + 1` up to `now + LIMIT`).
    val merged = MissedAlarms.merge(
      listOf(existing),
      listOf(existing.copy(title = "Dropped")) + (1..MissedAlarms.LIMIT).map { MissedAlarm("p", "$it", "t", "x", now + it) },
      now,
    )
    // The merge holds at most `LIMIT` entries, so the oldest, "a" at `now`, is pushed out.
    assertEquals(MissedAlarms.LIMIT, merged.size)
    assertFalse(merged.any { it.id == "a" })
    // Without overflow, the entry already stored wins over the incoming duplicate, so the title
    // stays "Kept".
    assertEquals(listOf("Kept"), MissedAlarms.merge(listOf(existing), listOf(existing.copy(title = "Dropped")), now).map { it.title })
    // `take` splits the list into the given owner's entries and everyone else's.
    assertEquals(listOf(existing) to listOf(merged.first()), MissedAlarms.take(listOf(existing, merged.first()), "o"))
    assertEquals(existing, MissedAlarm.fromMap(existing.toMap()))
    // A plan can be claimed as missed only when notifications are shown and it is no older than
    // `MAX_AGE_MS`.
    assertEquals(MissedAlarm.of(plan()), MissedAlarms.silentClaim(plan(), now, notificationsShown = true))
    assertNull(MissedAlarms.silentClaim(plan(), now, notificationsShown = false))
    assertNull(MissedAlarms.silentClaim(plan(fireAtMs = now - MissedAlarms.MAX_AGE_MS - 1), now, true))
  }

  @Test
  fun handoffLeaseReleasesOncePerTokenWithinItsLimit() {
    val released = mutableListOf<String>()
    // `limit = 1` allows a single live token, and released resources are recorded in `released`.
    val leases = HandoffLeases<String>(limit = 1, releaseResource = { released += it })
    val token = leases.register("lock")
    // Registering past the limit throws instead of waiting.
    assertThrows(IllegalStateException::class.java) { leases.register("second") }
    // A second release of the same token and a null release do nothing, so "lock" is released
    // exactly once.
    leases.release(token)
    leases.release(token)
    leases.release(null)
    assertEquals(listOf("lock"), released)
    // The release freed the one slot, so a new register succeeds.
    leases.register("third")
  }

  @Test
  fun screenShowsRequestedThenCurrentThenLastAlarm() {
    val ringing = listOf("a", "b", "c")
    // The requested alarm wins while it is ringing.
    assertEquals("b", screenAlarm(ringing, { it == "b" }, { it == "a" }))
    // When the requested one is not ringing, the current one is shown.
    assertEquals("a", screenAlarm(ringing, { it == "x" }, { it == "a" }))
    // With neither a requested nor a current alarm, the last ringing one is shown, and an empty
    // list gives null.
    assertEquals("c", screenAlarm(ringing, { false }))
    assertNull(screenAlarm(emptyList<String>(), { true }))
    // At SDK 33 a declared full-screen alarm is allowed without the check; from 34 the check must
    // pass, and an undeclared one is refused even when it passes.
    assertTrue(fullScreenAlarmAllowed(33, declared = true) { false })
    assertFalse(fullScreenAlarmAllowed(34, declared = true) { false })
    assertFalse(fullScreenAlarmAllowed(34, declared = false) { true })
  }

  @Test
  fun soundSourcesFallBackInOrderWithoutGapsOrRepeats() {
    // The null and the repeated "alarm" are dropped, and `next` gives null once the distinct
    // sources are used up.
    val fallback = SoundFallback(alarmSoundSources("alarm", null, "system", "alarm", "notification"))
    assertEquals(listOf("alarm", "system", "notification", null), List(4) { fallback.next() })
    // A focus result equal to the delayed code waits; any other code, here 0, plays at once.
    assertFalse(shouldPlayImmediately(focusResult = 2, delayedResult = 2))
    assertTrue(shouldPlayImmediately(focusResult = 0, delayedResult = 2))
  }
}
