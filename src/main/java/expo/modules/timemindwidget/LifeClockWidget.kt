/*
 * Turns a stored life-clock snapshot and the current time into RemoteViews for a home-screen
 * widget. render first derives a LifeClockReading (Running, Overtime or Invalid), then builds one
 * Content from it. Both the shared parts (face, ring, click target) and the small or medium layout
 * draw from that Content. Width alone picks the layout. Inside the medium layout, mediumLayout
 * chooses the time text size and which rows stay visible by adding measured heights against the
 * room left after padding. The helper functions read only their arguments and constants, so they
 * can be called in any order.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.widget.RemoteViews

object LifeClockWidget {
  // Minutes in a day; also the ring's progress max, so the ring's filled
  // arc and "time passed so far" are expressed in the same unit.
  const val RING_MAX: Int = 1440

  // Face levels for the unset state and the overtime state.
  const val SETUP_MINUTES: Int = 0
  const val OVERTIME_MINUTES: Int = 0

  // Deep link that opens the app at the Life Clock settings.
  const val SETTINGS_URL = "welvovel://settings/life-clock"

  // Access value written when Life Clock is locked.
  const val LOCKED_ACCESS = "locked"

  /**
   * Upper bound on the clock face width in the medium layout; renderMedium subtracts the smaller
   * of this and the content height when working out the width left for the text column.
   */
  private const val MEDIUM_FACE_MAX_DP = 108

  private const val MIN_FACE_DP = 36 // the clock face's floor on the small layout

  private const val SMALL_PADDING_DP = 12 // tm_widget_life_clock_small's own padding

  private const val MEDIUM_GAP_DP = 14 // info column's start margin

  /**
   * Scale of the band's progress bar; bandProgress maps 0..RING_MAX minutes onto 0..10000, so each
   * minute moves the dot about seven steps.
   */
  const val BAND_MAX = 10000

  /**
   * Fixed height reserved for the band row when mediumLayout budgets rows; unlike the text rows it
   * is not measured.
   */
  private const val BAND_HEIGHT_DP = 20

  // Medium time sizes, tried largest-first.
  val MEDIUM_TIME_SP = listOf(40f, 34f, 30f)

  /**
   * Used when there is no band value (overtime); these start smaller than MEDIUM_TIME_SP and are
   * also tried largest-first.
   */
  val MEDIUM_OVERTIME_SP = listOf(30f, 26f, 22f)

  /**
   * Locked only counts for signed-in users, so a signed-out state holding the locked access value
   * is treated as signed out, not locked.
   */
  fun isLocked(state: WidgetState): Boolean = state.signedIn && state.lifeClockAccess == LOCKED_ACCESS

  // What to show instead of a time when signed out, locked or unset.
  fun promptText(state: WidgetState): String =
    when {
      // Checked first, so a signed-out user sees the signed-out label even if the stored access is
      // locked.
      !state.signedIn -> state.labels.get("signedOut")

      isLocked(state) -> state.lifeClockLabels.get("widgetLocked")

      else -> state.lifeClockLabels.get("tapToSet")
    }

  // Where the face's hands sit for a reading.
  fun faceMinutes(reading: LifeClockReading): Int =
    when (reading) {
      is LifeClockReading.Running -> reading.minutes
      is LifeClockReading.Overtime -> OVERTIME_MINUTES
      // Overtime and Invalid both put the hands at level zero, because both constants are 0.
      LifeClockReading.Invalid -> SETUP_MINUTES
    }

  // "Time passed so far": climbs through the day and stays full once
  // the lifespan is over.
  fun ringProgress(reading: LifeClockReading): Int =
    when (reading) {
      is LifeClockReading.Running -> reading.minutes.coerceIn(0, RING_MAX)
      is LifeClockReading.Overtime -> RING_MAX
      // Running minutes are clamped, so -5 draws 0 and 1500 draws 1440; Overtime fills the whole
      // ring and Invalid leaves it empty.
      LifeClockReading.Invalid -> 0
    }

  // Maps the day's minutes onto the band's 0..BAND_MAX scale, never empty.
  fun bandProgress(minutes: Int): Int = ((minutes.toLong() * BAND_MAX) / RING_MAX).toInt().coerceIn(1, BAND_MAX)

  /**
   * Returns Invalid whenever there is nothing to show, so callers never have to null-check the
   * snapshot themselves.
   */
  fun reading(
    state: WidgetState,
    now: Long,
  ): LifeClockReading {
    val snapshot = state.lifeClock
    if (!state.signedIn || snapshot == null || isLocked(state)) return LifeClockReading.Invalid

    // The day comes from the now value passed in, so the same state and now give the same reading.
    return LifeClock.compute(snapshot.birthDate, snapshot.lifespanYears, LifeClockDate.today(now))
  }

  // Picks the largest time size that leaves room for every other row; if
  // none does, keeps the smallest one and adds rows (band, label, stats,
  // phrase) while they still fit.
  internal fun mediumLayout(
    contentHeight: Int,
    times: List<Pair<Float, Int>>,
    labelHeight: Int,
    phraseHeight: Int,
    bandHeight: Int,
    statsHeight: Int,
    hasPhrase: Boolean,
    hasBand: Boolean,
    hasStats: Boolean,
  ): MediumLayout {
    // Combined height of every non-time row that is present; the label row is always counted.
    val rest =
      (if (hasPhrase) phraseHeight else 0) + labelHeight + (if (hasBand) bandHeight else 0) +
        (if (hasStats) statsHeight else 0)
    // times is ordered largest size first, so the first match is the biggest size that fits.
    // Example: with content height 100 and other rows totalling 76, the time height may be at most
    // 24.
    val full = times.firstOrNull { it.second + rest <= contentHeight }
    if (full != null) {
      // Everything fits, so every present row is shown, along with the label.
      return MediumLayout(full.first, true, hasPhrase, hasBand, hasStats)
    }

    // No size fits with all rows, so fall back to the last and smallest size. times must not be
    // empty or last() throws; render always passes at least one entry.
    val (timeSp, timeHeight) = times.last()
    var used = timeHeight

    // Claims space only when the row fits, so a skipped row leaves its height free for later,
    // possibly shorter, rows.
    fun fits(rowHeight: Int): Boolean {
      val fits = used + rowHeight <= contentHeight
      if (fits) {
        used += rowHeight
      }
      return fits
    }

    // The order sets priority: band, label, stats, phrase. && skips fits for absent rows, so they
    // reserve nothing. Example: content 100, time 40, band 20, label 22, stats 16, phrase 18 gives
    // used 60, 82, 98, then 116 > 100, so only the phrase is dropped.
    val showBand = hasBand && fits(bandHeight)
    val showLabel = fits(labelHeight)
    val showStats = hasStats && fits(statsHeight)
    val showPhrase = hasPhrase && fits(phraseHeight)
    return MediumLayout(timeSp, showLabel, showPhrase, showBand, showStats)
  }

  // All stats on one line if they fit, otherwise only the first.
  internal fun statsText(
    stats: List<String>,
    fits: (String) -> Boolean,
  ): String {
    // An empty list gives an empty string, which renderMedium treats as having no stats row.
    if (stats.isEmpty()) return ""
    val joined = stats.joinToString(" · ")
    // Example: two stats are joined with a middle dot; if that line is too wide, only the first
    // stat is kept, and it is not measured itself.
    return if (fits(joined)) joined else stats.first()
  }

  /**
   * Content sets question only for Invalid readings and bandMinutes only for Running ones, so this
   * gives 16 sp for prompts, 18 for overtime and 24 for a running time.
   */
  internal fun smallTimeSp(content: Content): Float =
    when {
      content.question != null -> 16f
      content.bandMinutes == null -> 18f
      else -> 24f
    }

  fun render(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    val reading = reading(state, now)
    // Example: a width of 250 picks the medium layout, and 249 the small one.
    val medium = isMedium(width)
    val views =
      RemoteViews(
        context.packageName,
        if (medium) R.layout.tm_widget_life_clock_medium else R.layout.tm_widget_life_clock_small,
      )

    val minutes = faceMinutes(reading)
    // Both hands are driven through drawable levels computed from the same minute value.
    views.setInt(R.id.tm_life_hour, "setImageLevel", LifeClock.hourLevel(minutes))
    views.setInt(R.id.tm_life_minute, "setImageLevel", LifeClock.minuteLevel(minutes))

    // Signed-in taps go to the settings deep link; signed-out taps only open the app.
    views.setOnClickPendingIntent(
      android.R.id.background,
      if (state.signedIn) WelvoVelWidgetRenderer.deepLink(context, SETTINGS_URL) else WelvoVelWidgetRenderer.openApp(context),
    )

    val content = Content.of(state, reading)
    // The ring is set here for both layouts, before the layout-specific rendering.
    views.setProgressBar(R.id.tm_life_ring, RING_MAX, content.ring, false)
    views.setContentDescription(android.R.id.background, content.description)

    if (medium) {
      renderMedium(context, views, content, width, height)
    } else {
      renderSmall(context, views, content, width, height)
    }

    return views
  }

  /**
   * Content sets captionAccent to false only for Invalid readings of signed-out users; every other
   * caption and hint gets the accent colour.
   */
  private fun captionColor(
    context: Context,
    content: Content,
  ): Int =
    context.getColor(
      if (content.captionAccent) R.color.tm_widget_life_clock_title else R.color.tm_widget_life_clock_text_secondary,
    )

  private fun renderSmall(
    context: Context,
    views: RemoteViews,
    content: Content,
    width: Int,
    height: Int,
  ) {
    val timeSp = smallTimeSp(content)
    views.setTextViewText(R.id.tm_life_time, content.time)
    views.setTextViewTextSize(R.id.tm_life_time, android.util.TypedValue.COMPLEX_UNIT_SP, timeSp)

    // Caption with the phrase attached, when there is a band and it fits.
    val combined =
      content.phrase
        ?.takeIf { content.bandMinutes != null }
        ?.let { "${content.caption} · $it" }
    // The joined caption is tried only when there is both a phrase and a band value, which means a
    // Running reading. It is kept only if its 12 sp width fits inside both paddings; otherwise the
    // plain caption is used.
    val caption =
      combined?.takeIf {
        WelvoVelWidgetRenderer.textWidthDp(context, it, 12f) <= width - 2 * SMALL_PADDING_DP
      } ?: content.caption

    views.setTextViewText(R.id.tm_life_caption, caption)
    views.setTextColor(R.id.tm_life_caption, captionColor(context, content))

    // Measures the caption that was actually chosen, so a long joined caption can hide itself by
    // being too tall.
    val showCaption =
      smallShowsCaption(
        height - 2 * SMALL_PADDING_DP,
        WelvoVelWidgetRenderer.textHeightDp(context, timeSp, content.time),
        WelvoVelWidgetRenderer.textHeightDp(context, 12f, caption),
      )
    views.setViewVisibility(R.id.tm_life_caption, if (showCaption) android.view.View.VISIBLE else android.view.View.GONE)
  }

  /**
   * At least 22 dp, even when the measured 15 sp heading is shorter.
   */
  private fun headerHeight(
    context: Context,
    content: Content,
  ): Int = maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, content.heading))

  private fun renderMedium(
    context: Context,
    views: RemoteViews,
    content: Content,
    width: Int,
    height: Int,
  ) {
    // widgetPaddingDp is doubled to cover both sides.
    val padding = WelvoVelWidgetRenderer.widgetPaddingDp(context) * 2
    val contentH = (height - padding).coerceAtLeast(0)
    // Example: width 300, height 140 and total padding 24 give contentH 116, a face of 108 and
    // contentW 300 - 24 - 108 - 14 = 154. Both values are clamped at zero for tiny widgets.
    val contentW = (width - padding - minOf(MEDIUM_FACE_MAX_DP, contentH) - MEDIUM_GAP_DP).coerceAtLeast(0)

    views.setTextViewText(R.id.tm_life_label, content.heading)

    WelvoVelWidgetRenderer.fitHeaderIcon(context, views, content.heading, contentW)

    val question = content.question
    val hint = content.hint

    // Unset, signed-out or locked: the question replaces the time.
    if (question != null && hint != null) {
      // question and hint come from the Invalid branch of Content.of, which sets both together.
      views.setTextViewText(R.id.tm_life_time, question)
      views.setTextViewTextSize(R.id.tm_life_time, android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
      views.setInt(R.id.tm_life_time, "setMaxLines", 2)
      views.setViewVisibility(R.id.tm_life_phrase, android.view.View.GONE)
      views.setViewVisibility(R.id.tm_life_band, android.view.View.GONE)
      views.setViewVisibility(R.id.tm_life_stats, android.view.View.GONE)
      views.setTextViewText(R.id.tm_life_hint, hint)
      views.setTextColor(R.id.tm_life_hint, captionColor(context, content))
      views.setViewVisibility(R.id.tm_life_hint, android.view.View.VISIBLE)

      // Question, hint, a 4 dp gap and the header; when the sum exceeds the content height, the
      // header row is dropped rather than the prompt.
      val needed =
        WelvoVelWidgetRenderer.textHeightDp(context, 16f, question) +
          WelvoVelWidgetRenderer.textHeightDp(context, 13f, hint) + 4 +
          headerHeight(context, content)
      views.setViewVisibility(
        R.id.tm_life_label_row,
        if (needed > contentH) android.view.View.GONE else android.view.View.VISIBLE,
      )
      return
    }

    // Explicitly sets the hint visibility and the one-line limit that the prompt branch changes.
    views.setViewVisibility(R.id.tm_life_hint, android.view.View.GONE)
    views.setTextViewText(R.id.tm_life_time, content.time)
    views.setInt(R.id.tm_life_time, "setMaxLines", 1)

    // Time sizes that fit the width, each with its measured height.
    val timeSizes = if (content.bandMinutes != null) MEDIUM_TIME_SP else MEDIUM_OVERTIME_SP
    // Keeps only sizes whose width fits contentW; if none does, the smallest is kept anyway, so
    // mediumLayout never gets an empty list. Each height gets 2 dp added.
    val times =
      timeSizes
        .filter { WelvoVelWidgetRenderer.textWidthDp(context, content.time, it) <= contentW }
        .ifEmpty { listOf(timeSizes.last()) }
        .map { it to WelvoVelWidgetRenderer.textHeightDp(context, it, content.time) + 2 }

    val phrase = content.phrase
    val statsText =
      statsText(content.stats) {
        WelvoVelWidgetRenderer.textWidthDp(context, it, 11f) <= contentW
      }
    val bandMinutes = content.bandMinutes
    val labelHeight = headerHeight(context, content)
    // With no phrase this measures an empty string, but mediumLayout ignores the height because
    // hasPhrase is false.
    val phraseHeight = WelvoVelWidgetRenderer.textHeightDp(context, 12f, phrase ?: "") + 2
    val statsHeight = WelvoVelWidgetRenderer.textHeightDp(context, 11f, statsText) + 4

    val layout =
      mediumLayout(
        contentH,
        times,
        labelHeight,
        phraseHeight,
        BAND_HEIGHT_DP,
        statsHeight,
        phrase != null,
        bandMinutes != null,
        statsText.isNotEmpty(),
      )

    views.setTextViewTextSize(R.id.tm_life_time, android.util.TypedValue.COMPLEX_UNIT_SP, layout.timeSp)
    views.setViewVisibility(R.id.tm_life_label_row, if (layout.showLabel) android.view.View.VISIBLE else android.view.View.GONE)
    views.setTextViewText(R.id.tm_life_phrase, phrase ?: "")
    views.setViewVisibility(R.id.tm_life_phrase, if (layout.showPhrase) android.view.View.VISIBLE else android.view.View.GONE)
    views.setViewVisibility(R.id.tm_life_band, if (layout.showBand) android.view.View.VISIBLE else android.view.View.GONE)

    // The band dot gets a position only for Running readings; otherwise mediumLayout has already
    // hidden the band.
    if (bandMinutes != null) {
      views.setProgressBar(R.id.tm_life_band_dot, BAND_MAX, bandProgress(bandMinutes), false)
    }

    views.setTextViewText(R.id.tm_life_stats, statsText)
    views.setViewVisibility(R.id.tm_life_stats, if (layout.showStats) android.view.View.VISIBLE else android.view.View.GONE)
  }

  fun isMedium(width: Int): Boolean = width >= 250

  /**
   * Room left for the face after the time, a 4 dp gap, the caption and another 2 dp. Example: 126
   * - 32 - 4 - 16 - 2 = 72, which is at least 36, so the caption shows.
   */
  internal fun smallShowsCaption(
    contentHeight: Int,
    timeHeight: Int,
    captionHeight: Int,
  ): Boolean = contentHeight - timeHeight - 4 - captionHeight - 2 >= MIN_FACE_DP

  /**
   * Everything either layout displays for one reading, built once by of so that both renderers
   * share the same strings.
   */
  class Content(
    val heading: String,
    val time: String,
    val caption: String,
    val phrase: String?,
    val question: String?,
    val hint: String?,
    val bandMinutes: Int?,
    val stats: List<String>,
    val ring: Int,
    val title: String,
    val description: String,
    val captionAccent: Boolean,
  ) {
    companion object {
      fun of(
        state: WidgetState,
        reading: LifeClockReading,
      ): Content {
        val labels = state.lifeClockLabels
        val title = labels.get("title")

        when (reading) {
          is LifeClockReading.Running -> {
            val time = LifeClock.formatTime(reading.minutes)
            val period = labels.get(reading.period.key)
            val lifeStat = labels.format("lived", "percent" to reading.lifePercent)
            val yearStat = labels.format("year", "percent" to reading.yearPercent)

            // The heading joins the title and the period name, the caption is the period, and the
            // phrase label key is the period key plus "Phrase". bandMinutes carries the raw
            // minutes for the band.
            return Content(
              "$title · $period",
              time,
              period,
              labels.get("${reading.period.key}Phrase"),
              null,
              null,
              reading.minutes,
              listOf(lifeStat, yearStat),
              LifeClockWidget.ringProgress(reading),
              title,
              "$title $time, $period, $lifeStat, $yearStat",
              true,
            )
          }

          is LifeClockReading.Overtime -> {
            val time = labels.get("overtime")
            val overtime = labels.format("overtimeYear", "year" to reading.overtimeYear)
            val year = labels.format("year", "percent" to reading.yearPercent)

            // Uses the overtime-year text as both caption and phrase, has no band value, and keeps
            // only the year stat.
            return Content(
              title,
              time,
              overtime,
              overtime,
              null,
              null,
              null,
              listOf(year),
              LifeClockWidget.ringProgress(reading),
              title,
              "$title, $time, $overtime, $year",
              true,
            )
          }

          LifeClockReading.Invalid -> {
            val prompt = LifeClockWidget.promptText(state)

            // Shows the title in place of a time, uses the prompt as both caption and hint, draws
            // an empty ring, and accents the caption only when signed in.
            return Content(
              title,
              title,
              prompt,
              null,
              labels.get("question"),
              prompt,
              null,
              emptyList(),
              0,
              title,
              "$title, $prompt",
              state.signedIn,
            )
          }
        }
      }
    }
  }

  /**
   * Result of mediumLayout; renderMedium applies each flag as VISIBLE or GONE.
   */
  data class MediumLayout(
    val timeSp: Float,
    val showLabel: Boolean,
    val showPhrase: Boolean,
    val showBand: Boolean,
    val showStats: Boolean,
  )
}
