package expo.modules.timemindwidget

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Couple home-screen widget — branch / day-number / display / layout
 * rules as pure functions.
 *
 * Day keys are YYYY-MM-DD civil dates, encoded as UTC-midnight epoch day
 * numbers; [today] decodes the current instant in the caller's zone.
 */
object CoupleWidgetRules {
  const val COUPLE_URL = "welvovel://couple"
  const val MISS_YOU_URL = "welvovel://couple?missYou=1"

  /** Render state decided from the snapshot: sign-in, phase and access. */
  sealed class State {
    object SignedOut : State()
    data class Invite(val waiting: Boolean) : State()
    object Ended : State()
    object Locked : State()
    /** Display fields only. */
    data class Paired(
      val days: Int?,
      val meName: String,
      val meMood: String?,
      val partnerName: String,
      val partnerMood: String?,
      val partnerDone: Int?,
      val partnerTotal: Int?,
      val partnerOutfit: XiaoShiOutfit = XiaoShiOutfit.CLASSIC,
    ) : State()
  }

  /**
   * Moods outside this set decode to null in state.
   */
  val MOODS =
    setOf("excited", "happy", "idle", "thinking", "sleepy", "alert", "concerned", "sad", "angry")

  /** Small-cell sizing: face size, faces and label visibility. */
  data class SmallLayout(
    val largeFaces: Boolean,
    val showFaces: Boolean,
    val showLabel: Boolean,
  )

  /**
   * Medium-cell content plan, chosen against the cell height. Text is
   * sized in fixed sp; the days size steps down to answer height.
   */
  data class MediumLayout(
    val daysSp: Float,
    val showLabel: Boolean,
    val showProgress: Boolean,
    val showButton: Boolean,
  )
  /**
   * Must stay in descending order. mediumLayout takes the first size that fits and falls back to
   * the last, smallest one.
   */
  val MEDIUM_DAYS_SP = listOf(38f, 30f, 24f)

  fun dayNumber(key: String?): Int? {
    val match =
      Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").matchEntire(key ?: return null) ?: return null
    val (y, mo, d) = match.destructured.toList().map { it.toInt() }
    // Only the ranges are checked, not month length. The lenient calendar rolls a date like 02-30
    // forward into March.
    if (mo !in 1..12 || d !in 1..31) return null
    return dayNumber(y, mo, d)
  }

  fun dayNumber(year: Int, month: Int, day: Int): Int {
    val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)
    // The constructor starts from the current instant. Clearing zeroes the time-of-day, which
    // would otherwise leak into the millis.
    cal.clear()
    cal.set(year, month - 1, day)
    // The millis sit exactly on a UTC midnight, so the division is exact, also for dates before
    // 1970. For example, 1970-01-02 gives 86_400_000 / 86_400_000 = 1.
    return (cal.timeInMillis / 86_400_000L).toInt()
  }

  /** `zone` defaults to the device zone. */
  fun today(now: Long, zone: TimeZone = TimeZone.getDefault()): Int {
    val cal = GregorianCalendar(zone, Locale.US)
    cal.timeInMillis = now
    // Calendar.MONTH is 0-based. The zone's civil date is re-encoded as UTC midnight so it
    // compares directly with dayNumber keys.
    return dayNumber(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))
  }

  /** Together-since is inclusive in both ends (the start day is day 1). */
  fun daysTogether(since: String?, today: Int): Int? =
    dayNumber(since)?.takeIf { today >= it }?.let { today - it + 1 }

  /** paired requires BOTH conditions: the phase metadata decides
   *  pairing, and a paired record without access=pro decodes to Locked. */
  fun state(signedIn: Boolean, couple: WidgetCouple?, today: Int, meFallback: String): State {
    if (!signedIn || couple == null) return State.SignedOut
    // Any unrecognised phase renders as a non-waiting invite.
    return when (couple.phase) {
      "inviting" -> State.Invite(true)
      "ended" -> State.Ended
      "paired" ->
        if (couple.access != "pro") State.Locked
        else State.Paired(
          // Future-dated sinceDay decodes to null rather than a
          // negative count
          days = daysTogether(couple.togetherSince, today),
          meName = couple.meName ?: meFallback,
          meMood = stateMood(today, couple.meMood, couple.meMoodDay),
          partnerName = couple.partnerName ?: "",
          partnerMood = stateMood(today, couple.partnerMood, couple.partnerMoodDay),
          // Progress counts show only for the current civil day
          partnerDone = couple.partnerDone.takeIf { dayNumber(couple.partnerProgressDay) == today },
          partnerTotal = couple.partnerTotal.takeIf { dayNumber(couple.partnerProgressDay) == today },
          // A missing partner skin falls back to the default one
          partnerOutfit = XiaoShiOutfit(couple.partnerSkin ?: "default", couple.partnerAccessory),
        )
      else -> State.Invite(false)
    }
  }

  // Known moods only; null when the mood's day is not today
  private fun stateMood(today: Int, mood: String?, moodDay: String?): String? =
    mood?.takeIf { it in MOODS && dayNumber(moodDay) == today }

  fun smallLayout(contentHeight: Int, labelHeight: Int, daysHeight: Int): SmallLayout {
    val withLabel = daysHeight + labelHeight
    return when {
      // For example, with days 40, label 16 and content 120, 56 + 58 = 114 fits, so large faces
      // are used.
      withLabel + 58 <= contentHeight -> SmallLayout(true, true, true)
      withLabel + 42 <= contentHeight -> SmallLayout(false, true, true)
      daysHeight + 38 <= contentHeight -> SmallLayout(false, true, false)
      else -> SmallLayout(false, false, withLabel <= contentHeight)
    }
  }

  const val LARGE_FACE_SMALL = 46
  const val COMPACT_FACE = 32

  fun isMedium(width: Int): Boolean = width >= 250

  fun mediumLayout(
    contentHeight: Int,
    daysHeights: List<Pair<Float, Int>>,
    labelHeight: Int,
    progressHeight: Int,
    hasProgress: Boolean,
    buttonHeight: Int,
  ): MediumLayout {
    val progress = if (hasProgress) progressHeight else 0
    // The 6 is the button row's gap, matching the fallback's buttonHeight + 6.
    val textTower = labelHeight + progress + buttonHeight + 6
    // Largest days size that fits together with every row.
    daysHeights.firstOrNull { (_, h) -> h + textTower <= contentHeight }
      ?.let { (sp) -> return MediumLayout(sp, true, hasProgress, true) }
    // Even the smallest step did not fit all rows: keep it and add the
    // button, then the label, then progress while they fit.
    val (sp, daysHeight) = daysHeights.last()
    var used = daysHeight
    // used grows only when a row fits, so the call order sets priority. With daysHeight 50,
    // content 80, button 20 and label 16, the button fits (76) and the label does not.
    fun fits(h: Int): Boolean {
      val ok = used + h <= contentHeight
      if (ok) used += h
      return ok
    }
    // The button row carries a 6dp gap
    val button = fits(buttonHeight + 6)
    val label = fits(labelHeight)
    // Short-circuit: no height is reserved when there is no progress.
    val showProgress = hasProgress && fits(progressHeight)
    return MediumLayout(sp, label, showProgress, button)
  }
}
