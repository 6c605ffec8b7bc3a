/*
 * Sorts the time since the latest known activity into five escalating stages by counting whole
 * days.
 */
package expo.modules.timemindwidget

enum class XiaoShiAbsenceDecay {
  ACTIVE,
  PEEKING,
  MUSHROOM_SULKING,
  COBWEB_GHOST,
  CARDBOARD_BOX;

  companion object {
    private const val DAY_MS = 86_400_000L

    /** [lastInteractionEpoch] is in seconds; [nowMs] and lastActiveAt are in milliseconds. */
    fun resolve(
      live: WidgetXiaoShiLive?,
      nowMs: Long,
      lastInteractionEpoch: Long = 0L,
    ): XiaoShiAbsenceDecay {
      // If easter eggs are off or no activity time was ever recorded, the result is always ACTIVE.
      if (live == null || !live.easterEggsEnabled || live.lastActiveAt <= 0L) {
        return ACTIVE
      }
      // The newer of the two times is used, after the seconds epoch is scaled to milliseconds. A
      // future time clamps to zero days, and the division floors, so 23 hours stays ACTIVE and 72
      // hours is MUSHROOM_SULKING.
      val lastActivity = maxOf(live.lastActiveAt, lastInteractionEpoch * 1000L)
      val days = ((nowMs - lastActivity).coerceAtLeast(0L) / DAY_MS).toInt()
      return when {
        days >= 14 -> CARDBOARD_BOX
        days >= 7 -> COBWEB_GHOST
        days >= 3 -> MUSHROOM_SULKING
        days >= 1 -> PEEKING
        else -> ACTIVE
      }
    }
  }
}
