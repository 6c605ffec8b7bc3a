package expo.modules.timemindwidget

/**
 * Decides the streak number the family card shows: the stored streak base,
 * plus optimistic days for completions still waiting in the queue. A streak
 * of fewer than MIN_DAYS days is never shown.
 */
internal object XiaoShiStreakDisplay {
  /** The family card streak chip's milestone: fewer never shows. */
  const val MIN_DAYS = 2

  /**
   * The day key a completion counts for. A task id ending in a parseable
   * `::yyyy-MM-dd` day uses that day (or [movedDay] when given); otherwise
   * the day comes from the [createdAt] timestamp.
   */
  fun completionDay(
    taskId: String,
    createdAt: String,
    movedDay: String? = null
  ): String? {
    if (taskId.isEmpty()) return null
    val dayKey = taskId.substringAfterLast("::", "")
      .takeIf { WidgetCalendar.parseDayKey(it) != null }
    // A moved day replaces the day only when the id carries a valid day key.
    if (dayKey != null) return movedDay ?: dayKey
    return parseIsoDate(createdAt)?.let { WidgetCalendar.dateKey(it) }
  }

  data class Shown(val days: Int, val lit: Boolean)

  /**
   * Combines the stored streak with the queued completion days. The streak
   * only counts when its day is today or yesterday; a yesterday streak that is
   * neither safe nor completed by a queued yesterday entry has lapsed.
   * Returns null when nothing should be shown.
   */
  fun resolve(
    streak: WidgetXiaoShiStreak?,
    today: String,
    yesterday: String,
    queuedDays: Set<String>
  ): Shown? {
    if (streak == null) return null
    val todayQueued = queuedDays.contains(today)
    if (streak.day == today) {
      // A queued completion adds today only if the stored streak hasn't counted it yet.
      val display = Shown(streak.days + if (!streak.done && todayQueued) 1 else 0, streak.done || todayQueued)
      // Example: base 1 not done with today queued gives 2, shown and lit.
      return if (display.days >= MIN_DAYS) display else null
    }
    if (streak.day == yesterday) {
      // A still-queued completion for yesterday adds that day on top of the base.
      val yesterdayQueued = !streak.done && queuedDays.contains(streak.day)
      // Without the safe flag or a queued yesterday completion, the streak has lapsed.
      if (!streak.safe && !yesterdayQueued) return null
      // The chip is lit only by a queued completion for today. Example: base 3, yesterday and
      // today queued gives 5.
      val display = Shown(streak.days + (if (yesterdayQueued) 1 else 0) + (if (todayQueued) 1 else 0), todayQueued)
      return if (display.days >= MIN_DAYS) display else null
    }
    return null
  }

  /** Resolves for the signed-in state using the day keys of [now] and the day before. */
  fun resolve(state: WidgetState, now: Long): Shown? {
    // Signed-out state never shows the chip.
    if (!state.signedIn) return null
    return resolve(
      state.xiaoshiStreak,
      WidgetCalendar.dateKey(now),
      WidgetCalendar.dateKey(WidgetSchedule.startOfDay(now, -1)),
      state.queuedCompletionDays
    )
  }
}
