/*
 * Finds alarms that disappeared from the pending list without ringing, then keeps a short,
 * deduplicated, per-owner list of them.
 */
package expo.modules.timemindalarm

internal object MissedAlarms {
  const val GRACE_MS = 2L * 60 * 1000
  const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000
  const val BOOT_SETTLE_MS = 10L * 60 * 1000

  const val LIMIT = 20

  // Past the grace period, not too old, and not within the settling time after boot.
  private fun due(plan: AlarmPlan, now: Long, bootAtMs: Long) =
    plan.fireAtMs <= now - GRACE_MS &&
      plan.fireAtMs >= now - MAX_AGE_MS &&
      plan.fireAtMs >= bootAtMs + BOOT_SETTLE_MS

  fun dropped(
    before: List<AlarmPlan>,
    after: List<AlarmPlan>,
    now: Long,
    bootAtMs: Long,
  ): List<MissedAlarm> {
    // A plan counts as still pending only if both its id and its generation match, so a
    // rescheduled generation does not hide the old one.
    val remaining = after
      .filter { it.state == AlarmPlan.PENDING }
      .map { it.id to it.generation }
      .toSet()
    return before
      .filter { it.state == AlarmPlan.PENDING && (it.id to it.generation) !in remaining }
      .filter { due(it, now, bootAtMs) }
      .map(MissedAlarm::of)
  }

  fun silentClaim(plan: AlarmPlan, now: Long, notificationsShown: Boolean): MissedAlarm? =
    if (notificationsShown && plan.fireAtMs >= now - MAX_AGE_MS) MissedAlarm.of(plan) else null

  /**
   * When the same owner, id and time appear twice, the existing entry wins. The result is sorted
   * oldest first and only the newest 20 are kept.
   */
  fun merge(existing: List<MissedAlarm>, added: List<MissedAlarm>, now: Long): List<MissedAlarm> =
    (existing + added)
      .filter { it.fireAtMs >= now - MAX_AGE_MS }
      .distinctBy { Triple(it.ownerId, it.id, it.fireAtMs) }
      .sortedBy { it.fireAtMs }
      .takeLast(LIMIT)

  fun take(
    entries: List<MissedAlarm>,
    ownerId: String,
  ): Pair<List<MissedAlarm>, List<MissedAlarm>> =
    entries.partition { it.ownerId == ownerId }
}
