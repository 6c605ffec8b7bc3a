/*
 * Picks one background effect for the widget by a fixed priority. Absence-decay stages come first,
 * then holiday overlays when auto-dress is on, then the forced couple flag, then long streaks.
 * Each check returns as soon as it matches, so an earlier match hides every later one.
 */
package expo.modules.timemindwidget

/** Absence decay effects take precedence over holiday and streak effects. */
enum class XiaoShiAmbientEffect {
  NONE,
  MUSHROOMS,
  COBWEB,
  CARDBOARD,
  SNOWFLAKES,
  HEARTS,
  FIREWORKS,
  SAKURA;

  companion object {
    fun resolve(
      live: WidgetXiaoShiLive?,
      nowMs: Long,
      lastInteractionEpoch: Long = 0L,
      streakDays: Int = 0,
      forceCouple: Boolean = false,
    ): XiaoShiAmbientEffect {
      val decay = XiaoShiAbsenceDecay.resolve(live, nowMs, lastInteractionEpoch)
      // PEEKING has no effect of its own, so a one-to-two-day absence falls through to the holiday
      // checks.
      when (decay) {
        XiaoShiAbsenceDecay.CARDBOARD_BOX -> return CARDBOARD
        XiaoShiAbsenceDecay.COBWEB_GHOST -> return COBWEB
        XiaoShiAbsenceDecay.MUSHROOM_SULKING -> return MUSHROOMS
        XiaoShiAbsenceDecay.PEEKING,
        XiaoShiAbsenceDecay.ACTIVE,
        -> {}
      }

      // Overlay names not listed below, and every overlay while holidayAutoDress is false, fall
      // through to the couple and streak checks.
      val overlay = live?.takeIf { it.holidayAutoDress }?.holidayOverlay
      if (!overlay.isNullOrEmpty()) {
        when (overlay) {
          "valentine", "may20Love", "qixi", "whiteDay", "mothersDay", "fathersDay", "appAnniversary", "userBirthday" ->
            return HEARTS
          "lunarNewYear", "lanternFestival", "newYearDay", "newYearsEve" -> return FIREWORKS
          "christmas", "winterSolstice", "christmasEveChimney" -> return SNOWFLAKES
          "sakuraPicnic" -> return SAKURA
          else -> {}
        }
      }

      if (forceCouple) return HEARTS
      if (live != null && live.easterEggsEnabled) {
        // The larger of the parsed and the passed streak counts decides. For example, 12 from JSON
        // with 30 passed in still gives FIREWORKS, but only when easter eggs are enabled.
        val effectiveStreak = maxOf(live.streakDay, streakDays)
        if (effectiveStreak >= 30) return FIREWORKS
      }
      return NONE
    }
  }
}
