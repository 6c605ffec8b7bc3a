/*
 * Keeps a bounded set of alarm sources that already rang or were consumed, so rebuilt plans for
 * them are not armed again.
 */
package expo.modules.timemindalarm

internal data class AlarmSourceHistory(
  val sources: Set<AlarmSource> = emptySet(),
) {
  fun remember(plans: List<AlarmPlan>, now: Long): AlarmSourceHistory {
    // Forgets sources older than the 30-day window before adding new ones.
    val retained = sources
      .filter { it.sourceAtMs >= now - RETENTION_MS }
      .toMutableSet()
    // Only ringing or consumed plans inside the window count as used.
    plans
      .filter { it.state == AlarmPlan.RINGING || it.state == AlarmPlan.CONSUMED }
      .filter { it.sourceAtMs >= now - RETENTION_MS }
      .forEach { retained += AlarmSource(it.taskId, it.sourceAtMs) }
    // Throws IllegalStateException instead of dropping entries when more than 8,192 sources
    // remain.
    check(retained.size <= MAX_SOURCES) { "Alarm consumed-source history is full" }
    return copy(sources = retained)
  }

  // Keeps an existing plan for the same source, otherwise marks already-used or past sources as consumed.
  fun reconcile(previous: AlarmPlan?, desired: AlarmPlan, now: Long): AlarmPlan =
    when {
      // A FAILED previous plan for the same source is not kept and goes through the checks below
      // again.
      previous?.sameSource(desired) == true && previous.state != AlarmPlan.FAILED -> previous.withMetadata(desired)
      AlarmSource(desired.taskId, desired.sourceAtMs) in sources || desired.fireAtMs <= now ->
        desired.copy(state = AlarmPlan.CONSUMED)
      else -> desired
    }

  companion object {
    const val MAX_SOURCES = 8_192
    /**
     * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
  }
}
