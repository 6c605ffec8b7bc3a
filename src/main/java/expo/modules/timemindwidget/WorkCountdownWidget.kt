/*
 * Builds the home-screen work countdown widget as RemoteViews. It picks a small, wide or large
 * layout from the size in dp, then fills the main column with either a running countdown or a
 * phase message, and adds an income block and, on the wider layouts, a side column of payday and
 * rest cards. render is the entry point: it binds the income block first, because that block's
 * reserved height comes out of the height that showCounting or showMessage may use, and it binds
 * the side cards last. Fit decisions are pure internal functions that take measured dp sizes from
 * WelvoVelWidgetRenderer and return which rows to show. The countdown is a system chronometer, so
 * it keeps ticking between renders.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

/**
 * Holds no state of its own; every render works only from its arguments and the current clock.
 */
internal object WorkCountdownWidget {
  // Deep link that opens the work countdown settings.
  internal const val SETTINGS_URL = "welvovel://settings/work-countdown"

  // Longest span the countdown shows.
  internal const val MAX_COUNTDOWN_MS = 24L * 60 * 60 * 1000

  /**
   * Threshold for the hour-marker timer format and the "excited" mood, and the unit for the
   * ten-hour check on timer width.
   */
  internal const val HOUR_MS = 60L * 60 * 1000

  /**
   * Subtracted from the side column width to give the width that card text is wrapped and measured
   * in.
   */
  private const val CARD_TEXT_INSET_DP = 46
  /**
   * Ordered from largest to smallest, because countingLayout takes the first size that fits; the
   * last entry is the fallback when nothing fits.
   */
  private val TIMER_SIZES_SP = listOf(40f, 34f, 30f, 26f, 22f, 18f)
  private const val CAPTION_SP = 13f
  private const val PROGRESS_DP = 18
  private const val MASCOT_DP = 26
  private const val COLUMN_GAP_DP = 12
  /**
   * Weight of the main column against a side weight of 1; mainColumnWidth uses the same ratio.
   */
  private const val MAIN_WEIGHT = 1.3f
  /**
   * Used both as the drawn size of the message art and as the face's share of height in
   * messageLayout.
   */
  private const val FACE_DP = 48

  private const val DETAIL_SP = 15f

  /**
   * Gap added between the label row and the timer in countingHeight.
   */
  private const val LABEL_GAP_DP = 2
  /**
   * Gap added above the caption row when countingHeight includes the caption.
   */
  private const val CAPTION_GAP_DP = 4
  private const val CARD_ICON_DP = 18
  private const val CARD_LABEL_SP = 13f
  private const val CARD_PADDING_DP = 16
  /**
   * Added to FACE_DP in messageLayout, so the face block reserves 54dp in total.
   */
  private const val MASCOT_OVERHANG_DP = 6

  /**
   * Remaining time, clamped to 0..[MAX_COUNTDOWN_MS] (24h).
   */
  internal fun clampedRemainingMs(shiftEnd: Long, nowMs: Long): Long =
    (shiftEnd - nowMs).coerceIn(0L, MAX_COUNTDOWN_MS)

  /**
   * True when the device manufacturer is Xiaomi, Redmi or Poco.
   */
  internal fun isXiaomiManufacturer(manufacturer: String?): Boolean {
    // A null manufacturer becomes an empty string, which contains none of the names, so the result
    // is false. Trimming and lowercasing with Locale.US make the substring match ignore case and
    // surrounding spaces.
    val name = manufacturer?.trim()?.lowercase(Locale.US) ?: ""
    return "xiaomi" in name || "redmi" in name || "poco" in name
  }

  /**
   * For remaining times under an hour, prepends the locale's hour marker.
   * Returns null when >= 1h (system default format is fine).
   */
  internal fun timerFormat(remaining: Long, hourPrefix: String): String? {
    // The prefix becomes literal text in a chronometer format string, so any "%" in it is doubled;
    // "%s" is where the chronometer puts its own text. For example, with prefix "0:" and 45
    // minutes left the format is "0:%s", and "45:00" shows as "0:45:00", the same shape as the
    // readings above an hour.
    return if (remaining < HOUR_MS) hourPrefix.replace("%", "%%") + "%s" else null
  }

  /**
   * Derives the locale's hour marker from [android.text.format.DateUtils.formatElapsedTime] output.
   */
  internal fun hourPrefix(
    oneHour: String,
    underAnHour: String,
    zero: String,
    one: String,
  ): String {
    // The hour part is what the one-hour reading has in front of the under-an-hour reading. For
    // example, "1:59:59" minus the tail "59:59" leaves "1:", which must start with the locale's
    // "1".
    val tail = oneHour.takeIf { it.length > underAnHour.length && it.endsWith(underAnHour) }
      ?.dropLast(underAnHour.length)
    // Swaps the locale's "1" for its "0" and keeps the separator, so "1:" becomes "0:". When the
    // readings do not have this shape, it falls back to zero followed by a colon.
    if (tail != null && tail.length > one.length && tail.startsWith(one)) {
      return zero + tail.substring(one.length)
    }
    return "$zero:"
  }

  /**
   * Computes the hour prefix for countdown timer formatting with locale-correct markers.
   */
  private fun systemHourPrefix(): String {
    // 7199 seconds formats as one hour, 59 minutes and 59 seconds, and 3599 seconds as 59:59, so
    // comparing the two isolates the hour part. The digits come from the default locale.
    val locale = Locale.getDefault()
    return hourPrefix(
      oneHour = DateUtils.formatElapsedTime(7199L),
      underAnHour = DateUtils.formatElapsedTime(3599L),
      zero = String.format(locale, "%d", 0),
      one = String.format(locale, "%d", 1),
    )
  }

  /**
   * Whether the income block shows its "Earned today" label, and its total
   * height. The amount has to fit — when it does not, the label is the thing
   * that gets dropped, not the figure.
   */
  internal data class IncomeLayout(
    val showLabel: Boolean,
    val reservedHeight: Int,
  )

  /**
   * The minimum main height is what must stay free for the main column. The label is dropped
   * first, and the value always keeps its space.
   */
  internal fun incomeLayout(
    contentHeight: Int,
    labelHeight: Int,
    valueHeight: Int,
    minimumMainHeight: Int = 24,
  ): IncomeLayout {
    /**
     * The gap is reserved even when the label is hidden.
     */
    val gapDp = 6
    val withLabel = labelHeight + gapDp + valueHeight
    /**
     * Example: content 100, label 20 and value 24 give 50, which leaves 50, at least 24, so the
     * label shows and 50 is reserved. With content 60, only 10 would remain, so the label hides
     * and 30 is reserved.
     */
    val showLabel = contentHeight - withLabel >= minimumMainHeight
    return IncomeLayout(
      showLabel = showLabel,
      reservedHeight = if (showLabel) withLabel else valueHeight + gapDp,
    )
  }

  /**
   * The money figure as money: fraction digits from the currency itself, not
   * the locale. The separators still follow the locale.
   */
  internal fun incomeAmount(amount: Double, code: String, locale: Locale): String {
    // Currency.getInstance throws for a code it does not know; runCatching turns that into null,
    // which selects the plain-number path.
    val currency = runCatching { Currency.getInstance(code) }.getOrNull()
    // Currencies whose fraction digits are not defined report a negative count, and these fall
    // back to 2. For example, a currency with no minor unit gives 0, so 1234.5 rounds to 1235.
    val fractionDigits = currency?.defaultFractionDigits?.takeIf { it >= 0 } ?: 2
    // The value is rounded to the currency's precision before formatting, and the formatter then
    // uses HALF_UP with a fixed digit count, so 12.345 in a two-digit currency shows as 12.35.
    val rounded = Math.round(amount * 10.0.pow(fractionDigits)) / 10.0.pow(fractionDigits)

    // An unknown ISO 4217 code shows the plain number with the code in front.
    val formatter = if (currency == null) {
      NumberFormat.getNumberInstance(locale)
    } else {
      NumberFormat.getCurrencyInstance(locale).apply { setCurrency(currency) }
    }
    formatter.minimumFractionDigits = fractionDigits
    formatter.maximumFractionDigits = fractionDigits
    formatter.roundingMode = RoundingMode.HALF_UP
    val formatted = formatter.format(rounded)
    // With an unknown code the number is formatted alone and the code is put in front of it, as in
    // "ABC 12.50".
    return if (currency == null) "$code $formatted" else formatted
  }

  /**
   * A measured timer size.
   */
  internal data class TimerFit(val sp: Float, val widthDp: Int, val heightDp: Int)

  internal data class CountingLayout(
    val timer: TimerFit,
    val showLabel: Boolean,
    val showProgress: Boolean,
    val showCaption: Boolean,
  )

  /**
   * Picks the timer size and the rows that accompany it. Only sizes that fit
   * the width are considered; the first that fits the height with its label
   * wins, then the progress bar and the caption are added where room allows.
   */
  internal fun countingLayout(
    contentWidth: Int,
    contentHeight: Int,
    labelHeight: Int,
    captionHeight: Int,
    timers: List<TimerFit>,
  ): CountingLayout {
    /**
     * When no size fits the width, only the smallest size is tried. The list must not be empty,
     * because last() throws on an empty list.
     */
    val fitting = timers.filter { it.widthDp <= contentWidth }
    val candidates = fitting.ifEmpty { listOf(timers.last()) }
    /**
     * Finds the largest size whose timer plus label row fits the height, without progress bar or
     * caption.
     */
    val first = candidates.indexOfFirst {
      countingHeight(labelHeight, captionHeight, it, false, false) <= contentHeight
    }

    /**
     * Example, with label 22 and content 100: a 48dp timer needs 22+2+48=72, so it is first;
     * adding 18 for progress gives 90, which still fits; a 16dp caption would add 20 to make 110,
     * so the caption stays hidden.
     */
    if (first >= 0) {
      // The progress bar may take the next smaller size, but no further.
      val withProgress = candidates.drop(first)
        .take(2)
        .firstOrNull { countingHeight(labelHeight, captionHeight, it, true, false) <= contentHeight }
        ?: return CountingLayout(
          candidates[first],
          showLabel = true,
          showProgress = false,
          showCaption = false,
        )
      // The caption is only tried on top of the progress bar, never without it.
      return CountingLayout(
        withProgress,
        showLabel = true,
        showProgress = true,
        showCaption = countingHeight(labelHeight, captionHeight, withProgress, true, true) <= contentHeight,
      )
    }

    // Not even the label fits: the timer alone, as large as the height allows.
    return CountingLayout(
      candidates.firstOrNull { it.heightDp <= contentHeight } ?: candidates.last(),
      showLabel = false,
      showProgress = false,
      showCaption = false,
    )
  }

  /**
   * Layout height for a given timer fit and optional rows.
   */
  private fun countingHeight(
    labelHeight: Int,
    captionHeight: Int,
    fit: TimerFit,
    withProgress: Boolean,
    withCaption: Boolean,
  ): Int = labelHeight + LABEL_GAP_DP + fit.heightDp + (if (withProgress) PROGRESS_DP else 0) +
    (if (withCaption) captionHeight + CAPTION_GAP_DP else 0)

  /**
   * The last hour, and any time after the shift end, takes precedence over a payday falling today.
   */
  internal fun workingMood(shift: WorkShift, now: Long, paydayInDays: Int?): String = when {
    shift.end - now <= HOUR_MS -> "excited"
    paydayInDays == 0 -> "happy"
    else -> "sleepy"
  }

  /**
   * Unknown moods fall back to the sleepy face.
   */
  private fun moodFace(mood: String): Int = when (mood) {
    "excited" -> R.drawable.tm_widget_xiaoshi_face_excited
    "happy" -> R.drawable.tm_widget_xiaoshi_face_happy
    else -> R.drawable.tm_widget_xiaoshi_face_sleepy
  }

  /** Progress through the shift, 0..1000. */
  internal fun shiftProgress(shift: WorkShift, now: Long): Int {
    // A shift of zero or negative length counts as complete, which also avoids dividing by zero.
    if (shift.end <= shift.start) return 1000
    // Example: a shift from 9:00 to 17:00, sampled at 13:00, gives 4/8 × 1000 = 500. Times before
    // the start clamp to 0 and times after the end clamp to 1000.
    return ((now - shift.start) * 1000.0 / (shift.end - shift.start)).toInt().coerceIn(0, 1000)
  }

  /**
   * Builds the work countdown widget for a size in dp. The wide and large
   * layouts also carry the side column with the payday and rest cards.
   */
  fun render(
    context: Context,
    state: WidgetState,
    widthDp: Int,
    heightDp: Int,
    now: Long,
  ): RemoteViews {
    // The two flags are independent. When both are true, tall wins, and the large layout is used.
    val wide = widthDp >= 250
    val tall = heightDp >= 250
    val expand = wide || tall
    val layout = when {
      tall -> R.layout.tm_widget_work_countdown_large
      wide -> R.layout.tm_widget_work_countdown_wide
      else -> R.layout.tm_widget_work_countdown
    }
    val views = RemoteViews(context.packageName, layout)
    val labels = state.workCountdownLabels
    // Padding is counted twice, once for each side of each axis.
    val pad = WelvoVelWidgetRenderer.widgetPaddingDp(context) * 2
    val contentHeight = (heightDp - pad).coerceAtLeast(0)
    val innerWidth = (widthDp - pad).coerceAtLeast(0)
    // Only the wide layout places the side column beside the main column; the large layout gives
    // the main column the full inner width.
    val mainWidth = if (wide && !tall) mainColumnWidth(innerWidth) else innerWidth
    // The large layout keeps room below the main column for the side cards.
    val bodyHeight = if (tall) (contentHeight - 116).coerceAtLeast(80) else contentHeight

    val settings = state.workCountdown
    // Without sign-in or saved settings, the setup or signed-out message path below is used
    // instead.
    if (state.signedIn && settings != null) {
      val status = WorkCountdown.status(settings, now)
      // The income block is bound first, so the height it reserves can be removed before the timer
      // or message is sized.
      val (incomeReserved, incomeAccessible) = bindIncome(
        context, views, state, settings, now, mainWidth, bodyHeight,
      )
      val mainHeight = (bodyHeight - incomeReserved).coerceAtLeast(0)
      // Both lines are computed once, because they feed the compact message and the side-column
      // spoken description.
      val paydayLine = labels.paydayLine(status)
      val restLine = labels.restLine(status)
      val xiaoshiLive = state.xiaoshiLive
      views.setOnClickPendingIntent(
        android.R.id.background,
        WelvoVelWidgetRenderer.deepLink(context, SETTINGS_URL),
      )

      // The value of this when becomes the phase's part of the background's content description.
      val statusLine = when (status.phase) {
        WorkPhase.WORKING -> {
          // A WORKING status is expected to carry its shift; the !! throws if it does not.
          val shift = status.shift!!
          val clockOut = labels.format(
            "offAt", "time" to clock(context, state, shift.end),
          )
          val timerLabel = labels.get("untilOff")
          // The face, progress and caption rows are sized against the height left after income.
          showCounting(
            context, views, timerLabel, clock(context, state, shift.start),
            clockOut, shift, now, mainWidth, mainHeight,
            hasIncome = incomeReserved > 0,
            mood = workingMood(shift, now, status.paydayInDays),
            outfit = state.xiaoshiOutfit, live = xiaoshiLive,
          )
          "$timerLabel · $clockOut"
        }

        WorkPhase.BEFORE_WORK -> {
          val head = labels.get("beforeWork")
          // Before work, the shift may be absent, and then only the headline is shown and spoken.
          val startAt = status.shift?.let {
            labels.format("startAt", "time" to clock(context, state, it.start))
          }
          showMessage(
            context, views, state.xiaoshiOutfit, R.drawable.tm_widget_xiaoshi, head, startAt, mainWidth, mainHeight,
            xiaoshiLive, now,
          )
          listOfNotNull(head, startAt).joinToString(", ")
        }

        WorkPhase.AFTER_WORK, WorkPhase.REST_DAY -> {
          val afterWork = status.phase == WorkPhase.AFTER_WORK
          val head = labels.get(
            when {
              afterWork -> "afterWork"
              status.todayIsWeekend -> "weekend"
              else -> "restDay"
            },
          )
          // The wide and large layouts show these lines in the side cards.
          val sub = when {
            // In the compact layout the payday line has priority, and the rest line is only used
            // after work.
            expand -> null
            paydayLine != null -> paydayLine
            afterWork -> restLine
            else -> null
          }
          showMessage(
            context,
            views,
            state.xiaoshiOutfit,
            if (afterWork) {
              R.drawable.tm_widget_xiaoshi_happy
            } else {
              R.drawable.tm_widget_xiaoshi_relaxed
            },
            head,
            sub,
            mainWidth,
            mainHeight,
            xiaoshiLive,
            now,
            if (afterWork) "clockOutSprint" else "goodnightBlanket",
          )
          listOfNotNull(head, sub).joinToString(", ")
        }
      }

      if (expand) {
        // In the wide layout the side column gets what is left after the main column and the gap;
        // in the large layout it spans the full width.
        val sideWidth = if (tall) innerWidth else innerWidth - COLUMN_GAP_DP - mainWidth
        // The large layout's side column sits below the main column, so it gets what the main
        // column leaves of the height.
        val sideHeight = if (tall) contentHeight - bodyHeight else contentHeight
        bindSide(context, views, labels.paydayCard(status), labels.restCard(status), sideWidth, sideHeight)
      }
      // The side lines are only spoken when the side column can be shown, which avoids speaking
      // them twice in the compact layout.
      val sideLines = if (expand) listOfNotNull(paydayLine, restLine) else emptyList()
      // The spoken order is the title, the phase line, the income, and then the side lines.
      views.setContentDescription(
        android.R.id.background,
        (listOfNotNull(labels.get("title"), statusLine, incomeAccessible) + sideLines).joinToString(", "),
      )
      return views
    }

    views.setViewVisibility(R.id.tm_work_income, View.GONE)
    // The signed-out text comes from the general labels; the setup text comes from the countdown
    // labels.
    val message = if (!state.signedIn) state.labels.get("signedOut") else labels.get("setup")
    showMessage(
      context, views, state.xiaoshiOutfit, R.drawable.tm_widget_xiaoshi,
      message, null, mainWidth, contentHeight,
    )
    hideSide(views, expand)
    // A signed-in user without settings is sent to the countdown settings; a signed-out user gets
    // the app opened.
    views.setOnClickPendingIntent(
      android.R.id.background,
      if (state.signedIn) {
        WelvoVelWidgetRenderer.deepLink(context, SETTINGS_URL)
      } else {
        WelvoVelWidgetRenderer.openApp(context)
      },
    )
    views.setContentDescription(android.R.id.background, labels.get("title") + ", " + message)
    return views
  }

  private fun bindIncome(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    settings: WorkCountdownSettings,
    now: Long,
    width: Int,
    bodyHeight: Int,
  ): Pair<Int, String?> {
    // When there are no earnings for today, the block is hidden, reserves no height and adds
    // nothing to the spoken text.
    val amount = WorkCountdown.earningsToday(settings, now)
    if (amount == null) {
      views.setViewVisibility(R.id.tm_work_income, View.GONE)
      return Pair(0, null)
    }
    val labels = state.workCountdownLabels
    val formatted = incomeAmount(amount, settings.currencyCode!!, state.locale)
    // With pay hidden, four bullets replace the figure, and the spoken text below carries only the
    // label.
    val value = if (state.uiState.hidePay) "\u2022\u2022\u2022\u2022" else formatted
    // The value takes the largest size that fits beside the "≈" sign.
    val estimateReserve = WelvoVelWidgetRenderer.textWidthDp(context, "≈", 15f) + 4
    // Takes the first of 18, 16 and 15sp whose value fits; if none fits, 15sp is used anyway.
    val valueSp = listOf(18f, 16f, 15f)
      .firstOrNull { WelvoVelWidgetRenderer.textWidthDp(context, value, it) <= width - estimateReserve }
      ?: 15f
    val label = labels.get("earnedToday")
    val estimate = labels.get("incomeEstimate")
    // The minimum main height is the height of "0:00:00" at 18sp, the smallest timer size, so the
    // label is dropped before the timer could lose its smallest size.
    val layout = incomeLayout(
      bodyHeight,
      WelvoVelWidgetRenderer.textHeightDp(context, 15f, label),
      maxOf(
        WelvoVelWidgetRenderer.textHeightDp(context, valueSp, value),
        WelvoVelWidgetRenderer.textHeightDp(context, 15f, "≈"),
      ),
      WelvoVelWidgetRenderer.textHeightDp(context, 18f, "0:00:00"),
    )
    views.setViewVisibility(R.id.tm_work_income, View.VISIBLE)
    views.setTextViewText(R.id.tm_work_income_label, label)
    views.setViewVisibility(R.id.tm_work_income_label, if (layout.showLabel) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.tm_work_income_estimate, "≈")
    views.setTextViewText(R.id.tm_work_income_value, value)
    views.setTextViewTextSize(R.id.tm_work_income_value, TypedValue.COMPLEX_UNIT_SP, valueSp)
    if (state.signedIn) {
      // Tapping the income block toggles hidePay for this owner.
      views.setOnClickPendingIntent(R.id.tm_work_income, WelvoVelWidgetRenderer.toggleHidePay(context, state.ownerId))
      views.setContentDescription(
        R.id.tm_work_income,
        context.getString(R.string.tm_widget_hide_pay),
      )
    }
    return layout.reservedHeight to
      if (state.uiState.hidePay) label else "$label, $formatted, $estimate"
  }

  private fun showCounting(
    context: Context,
    views: RemoteViews,
    label: String,
    start: String,
    clockOut: String,
    shift: WorkShift,
    now: Long,
    width: Int,
    availableHeight: Int,
    hasIncome: Boolean = false,
    mood: String = "sleepy",
    outfit: XiaoShiOutfit = XiaoShiOutfit.CLASSIC,
    live: WidgetXiaoShiLive? = null,
  ) {
    views.setViewVisibility(R.id.tm_work_counting, View.VISIBLE)
    views.setViewVisibility(R.id.tm_work_message, View.GONE)

    // Measured against the widest string the remaining time can show.
    val worstTimer = if (clampedRemainingMs(shift.end, now) >= 10 * HOUR_MS) "00:00:00" else "0:00:00"
    val timers = TIMER_SIZES_SP.map {
      TimerFit(
        it,
        WelvoVelWidgetRenderer.textWidthDp(context, worstTimer, it),
        WelvoVelWidgetRenderer.textHeightDp(context, it, worstTimer),
      )
    }
    // The mascot appears only when there is no income block and the label at 15sp plus 58dp fits
    // the width.
    val showMascot = !hasIncome && WelvoVelWidgetRenderer.textWidthDp(context, label, 15f) + 58 <= width
    var layout = countingLayout(
      width,
      availableHeight,
      maxOf(
        maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, label)),
        if (showMascot) 20 else 0,
      ),
      WelvoVelWidgetRenderer.textHeightDp(context, CAPTION_SP, clockOut),
      timers,
    )
    // With the income block shown, the caption is always dropped to leave it room.
    if (hasIncome) {
      layout = layout.copy(showCaption = false)
    }

    views.setTextViewText(R.id.tm_work_label, label)
    views.setViewVisibility(R.id.tm_work_label_row, if (layout.showLabel) View.VISIBLE else View.GONE)
    // The maximum of 1000 matches the 0..1000 scale of shiftProgress.
    views.setProgressBar(R.id.tm_work_progress, 1000, shiftProgress(shift, now), false)
    views.setViewVisibility(R.id.tm_work_progress_row, if (layout.showProgress) View.VISIBLE else View.GONE)
    // The active home icon replaces the plain one in the excited mood, which is within an hour of
    // the shift end.
    val homeActive = mood == "excited"
    views.setViewVisibility(R.id.tm_work_home, if (homeActive) View.GONE else View.VISIBLE)
    views.setViewVisibility(R.id.tm_work_home_active, if (homeActive) View.VISIBLE else View.GONE)
    // The start time shows only when it fits on the caption line beside the
    // off-work time.
    val startFits = WelvoVelWidgetRenderer.textWidthDp(context, start, CAPTION_SP) * 110 / 100 + 8 +
      WelvoVelWidgetRenderer.textWidthDp(context, clockOut, CAPTION_SP) * 110 / 100 <= width
    views.setTextViewText(R.id.tm_work_caption_start, start)
    views.setViewVisibility(R.id.tm_work_caption_start, if (startFits) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.tm_work_caption, clockOut)
    views.setViewVisibility(R.id.tm_work_caption_row, if (layout.showCaption) View.VISIBLE else View.GONE)
    views.setTextViewTextSize(R.id.tm_work_timer, TypedValue.COMPLEX_UNIT_SP, layout.timer.sp)
    val remainingMs = clampedRemainingMs(shift.end, System.currentTimeMillis())
    // A chronometer counting down shows base minus elapsedRealtime, so this base reaches zero
    // exactly when the remaining time runs out, independent of wall-clock changes.
    val base = SystemClock.elapsedRealtime() + remainingMs
    // On Xiaomi devices the chronometer is reset before the countdown is set.
    if (isXiaomiManufacturer(Build.MANUFACTURER)) {
      views.setChronometer(R.id.tm_work_timer, SystemClock.elapsedRealtime(), null, false)
    }
    // A system chronometer counting down, with the locale's hour marker
    // added under an hour.
    views.setChronometerCountDown(R.id.tm_work_timer, true)
    // When no time is left, the chronometer is not started, so it rests at zero instead of
    // running.
    views.setChronometer(
      R.id.tm_work_timer,
      base,
      timerFormat(remainingMs, systemHourPrefix()),
      remainingMs > 0,
    )
    views.setViewVisibility(
      R.id.tm_work_mascot,
      if (!showMascot) View.GONE else View.VISIBLE
    )
    // The mascot art is always bound; the line above only controls whether it is visible.
    XiaoShiWidgetArt.set(
      context,
      views,
      R.id.tm_work_mascot,
      moodFace(mood),
      outfit,
      MASCOT_DP,
      live,
      now,
    )
  }

  /**
   * Renders the phase message block: face art, headline, optional detail.
   */
  private fun showMessage(
    context: Context,
    views: RemoteViews,
    outfit: XiaoShiOutfit,
    face: Int,
    headline: String,
    detail: String?,
    width: Int,
    availableHeight: Int,
    live: WidgetXiaoShiLive? = null,
    now: Long = System.currentTimeMillis(),
    pose: String? = null,
  ) {
    // The chronometer is stopped and reset so the hidden timer is not left running behind the
    // message.
    views.setChronometer(R.id.tm_work_timer, SystemClock.elapsedRealtime(), null, false)
    views.setViewVisibility(R.id.tm_work_counting, View.GONE)
    views.setViewVisibility(R.id.tm_work_message, View.VISIBLE)
    XiaoShiWidgetArt.set(context, views, R.id.tm_work_face, face, outfit, FACE_DP, live, now, pose)

    // Detail height counts at most two wrapped lines, and an absent detail counts as 0.
    val lines = detail?.let {
      WelvoVelWidgetRenderer.textLines(context, it, DETAIL_SP, width)
        .coerceAtMost(2)
    } ?: 0
    val layout = messageLayout(
      availableHeight,
      WelvoVelWidgetRenderer.textHeightDp(context, 17f, headline),
      WelvoVelWidgetRenderer.textLines(context, headline, 17f, width),
      detail?.let { WelvoVelWidgetRenderer.textHeightDp(context, DETAIL_SP, it) * lines } ?: 0,
      detail != null,
    )
    views.setViewVisibility(R.id.tm_work_face, if (layout.showFace) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.tm_work_headline, headline)
    views.setInt(R.id.tm_work_headline, "setMaxLines", layout.headlineLines)
    views.setTextViewText(R.id.tm_work_detail, detail ?: "")
    views.setViewVisibility(R.id.tm_work_detail, if (layout.showDetail) View.VISIBLE else View.GONE)
  }

  /**
   * Whether the message keeps its mascot and its detail, and how many lines
   * the headline gets.
   */
  internal data class MessageLayout(
    val showFace: Boolean,
    val headlineLines: Int,
    val showDetail: Boolean,
  )

  /**
   * Space is given in a fixed order: the headline first, then the detail, then the face. The
   * headline then gets whatever lines the remaining height holds.
   */
  internal fun messageLayout(
    contentHeight: Int,
    headlineHeight: Int,
    headlineLines: Int,
    detailHeight: Int,
    hasDetail: Boolean,
  ): MessageLayout {
    val maxLines = headlineLines.coerceIn(1, 2)
    val headlineBlock = maxLines * headlineHeight
    val detailBlock = detailHeight + 2
    val faceBlock = FACE_DP + MASCOT_OVERHANG_DP
    /**
     * The detail is checked before the face, so it wins when there is room for only one of them.
     */
    val showDetail = hasDetail && headlineBlock + detailBlock <= contentHeight
    val showFace = headlineBlock + (if (showDetail) detailBlock else 0) + faceBlock <= contentHeight
    val headlineSpace = contentHeight - (if (showFace) faceBlock else 0) - (if (showDetail) detailBlock else 0)
    /**
     * Example: content 100, headline 22 on two lines (44) and detail 22 fit in 66, but adding the
     * face's 54 gives 120, so the face hides. That leaves 100 - 22 = 78, and 78 / 22 = 3, which
     * clamps to 2 lines. maxOf guards against dividing by zero.
     */
    val lines = (headlineSpace / maxOf(1, headlineHeight)).coerceIn(1, maxLines)
    return MessageLayout(showFace, lines, showDetail)
  }

  /**
   * Which cards of the side column fit. The payday card is placed first,
   * the rest card only in what is left.
   */
  internal data class SideLayout(
    val showPayday: Boolean,
    val showRest: Boolean,
  )

  internal fun sideLayout(
    contentHeight: Int,
    paydayHeight: Int?,
    restHeight: Int?,
  ): SideLayout {
    /**
     * A null height means there is no card, and that card is never shown.
     */
    val showPayday = paydayHeight?.let { it <= contentHeight } ?: false
    /**
     * An 8dp gap follows the payday card. Example: height 100 with a payday card of 50 leaves room
     * for a rest card of up to 42.
     */
    val paydaySpace = if (showPayday) paydayHeight!! + 8 else 0
    val showRest = restHeight?.let { paydaySpace + it <= contentHeight } ?: false
    return SideLayout(showPayday, showRest)
  }

  /** A card's value size: larger when the card has a label. */
  private fun cardValueSp(card: WorkDayCard): Float = if (card.label == null) 15f else 18f

  /**
   * Binds the side column's payday and rest cards, hiding those that do not
   * fit.
   */
  private fun bindSide(
    context: Context,
    views: RemoteViews,
    payday: WorkDayCard?,
    rest: WorkDayCard?,
    width: Int,
    height: Int,
  ) {
    // The width is kept at 1dp or more, so text measurement never gets a zero or negative width.
    val cardWidth = (width - CARD_TEXT_INSET_DP).coerceAtLeast(1)
    val paydayHeight = sideCardHeight(context, cardWidth, payday)
    val restHeight = sideCardHeight(context, cardWidth, rest)
    val layout = sideLayout(height, paydayHeight, restHeight)
    // A payday that falls today switches to a separate card view, so the two payday cards are
    // never shown together.
    val todayIsPayday = payday?.today == true

    // The whole column hides when neither card fits.
    views.setViewVisibility(
      R.id.tm_work_side,
      if (!layout.showPayday && !layout.showRest) View.GONE else View.VISIBLE,
    )
    views.setViewVisibility(
      R.id.tm_work_payday_card,
      if (layout.showPayday && !todayIsPayday) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_work_payday_today_card,
      if (layout.showPayday && todayIsPayday) View.VISIBLE else View.GONE,
    )
    // The gap shows only when there are two cards to separate.
    views.setViewVisibility(R.id.tm_work_card_gap, if (layout.showPayday && layout.showRest) View.VISIBLE else View.GONE)
    views.setViewVisibility(R.id.tm_work_rest_card, if (layout.showRest) View.VISIBLE else View.GONE)
    if (payday != null) {
      // A payday that falls today has its own card for the value.
      val valueId = if (todayIsPayday) R.id.tm_work_payday_today_value else R.id.tm_work_payday_value
      views.setTextViewText(valueId, payday.value)
      views.setTextViewTextSize(valueId, TypedValue.COMPLEX_UNIT_SP, cardValueSp(payday))
      views.setTextViewText(R.id.tm_work_payday_label, payday.label ?: "")
      views.setViewVisibility(R.id.tm_work_payday_label, if (payday.label != null) View.VISIBLE else View.GONE)
    }
    if (rest != null) {
      views.setTextViewText(R.id.tm_work_rest_value, rest.value)
      views.setTextViewTextSize(R.id.tm_work_rest_value, TypedValue.COMPLEX_UNIT_SP, cardValueSp(rest))
      views.setTextViewText(R.id.tm_work_rest_label, rest.label ?: "")
      views.setViewVisibility(R.id.tm_work_rest_label, if (rest.label == null) View.GONE else View.VISIBLE)
    }
  }

  /**
   * Measures a single side-panel card's natural height in dp.
   */
  private fun sideCardHeight(context: Context, width: Int, card: WorkDayCard?): Int? = card?.let {
    // Measures the card at the same size its value will be shown at.
    val valueSp = cardValueSp(it)
    val valueHeight = WelvoVelWidgetRenderer.textHeightDp(context, valueSp, it.value)
    val valueLines = WelvoVelWidgetRenderer.textLines(context, it.value, valueSp, width)
    val labelHeight = it.label?.let { WelvoVelWidgetRenderer.textHeightDp(context, CARD_LABEL_SP, it) }
    cardHeightDp(valueHeight, valueLines, labelHeight)
  }

  /**
   * Pure calculation of card height from measured text dimensions.
   */
  internal fun cardHeightDp(valueHeight: Int, valueLines: Int, labelHeight: Int?): Int {
    // The value counts for at most two lines. Example: value 24 wrapping to 3 lines counts 48, a
    // label of 17 adds 18, so the result is max(18, 66) + 16 = 82. A short card without a label
    // still gets at least 18 + 16 = 34.
    val value = valueHeight * valueLines.coerceIn(1, 2)
    val label = if (labelHeight != null) labelHeight + 1 else 0
    return maxOf(CARD_ICON_DP, value + label) + CARD_PADDING_DP
  }

  /** Hides the side column on the layouts that have one. */
  private fun hideSide(views: RemoteViews, hasSide: Boolean) {
    if (hasSide) views.setViewVisibility(R.id.tm_work_side, View.GONE)
  }

  /** Wall-clock time in the device's 12/24-hour setting. */
  private fun clock(context: Context, state: WidgetState, epochMs: Long): String = WelvoVelWidgetRenderer.formatDate(
    state.locale,
    if (DateFormat.is24HourFormat(context)) "Hm" else "hm",
    epochMs,
  )

  /**
   * The width the main column gets beside the side column, by the layout's
   * column weights.
   */
  internal fun mainColumnWidth(contentWidth: Int): Int {
    // The gap is taken out before the width is split by weight.
    val splitWidth = contentWidth - COLUMN_GAP_DP
    val mainWidth = splitWidth * MAIN_WEIGHT / (MAIN_WEIGHT + 1f)
    // Example: 300dp gives 288 × 1.3 / 2.3 = 162.78, which truncates to 162, so the side column
    // gets 300 - 12 - 162 = 126.
    return mainWidth.toInt()
  }
}
