/*
 * Builds the home-screen widget for anniversaries as RemoteViews, picking a small, medium or large
 * layout from the widget's size. render first checks for a notice (signed out, not "pro", or
 * nothing to show) and, if there is one, shows only a message panel. Otherwise it fills a featured
 * anniversary through bindPrimary and bindConfetti, and in split layouts it adds rows for the
 * remaining anniversaries. Wording comes from the labels through statusText, phraseAround,
 * milestoneText and captionText, and every colour is a light/dark pair resolved by setColor. Each
 * bound part adds a phrase to a spoken summary, which becomes the background's content
 * description.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

internal object AnniversaryWidgetRenderer {
  /**
   * Passed to WelvoVelWidgetRenderer.deepLink and attached to the background, so tapping anywhere
   * on the widget opens it.
   */
  const val DEEP_LINK = "welvovel://settings/anniversaries"

  /**
   * now is handed to AnniversaryRules.today, and appWidgetId selects this widget's configured
   * featured anniversary. width and height are compared with the same dp figures that textWidthDp
   * returns.
   */
  fun render(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
    appWidgetId: Int
  ): RemoteViews {
    // Large wins when both hold: 300x300 gives the large layout, 300x180 the medium one, and
    // 200x200 the small one. split is true for both bigger layouts.
    val medium = width >= 250
    val large = height >= 250
    val split = medium || large
    val layout = when {
      large -> R.layout.tm_widget_anniversary_large
      medium -> R.layout.tm_widget_anniversary_medium
      else -> R.layout.tm_widget_anniversary
    }
    val views = RemoteViews(context.packageName, layout)
    views.setOnClickPendingIntent(
      android.R.id.background,
      WelvoVelWidgetRenderer.deepLink(context, DEEP_LINK)
    )

    val labels = state.anniversaryLabels
    // The order decides the message: a signed-out user gets SIGNED_OUT even with an empty list,
    // and any access value other than "pro" gives LOCKED before emptiness is checked.
    val notice = when {
      !state.signedIn || state.anniversaryAccess == null -> Notice.SIGNED_OUT
      state.anniversaryAccess != "pro" -> Notice.LOCKED
      state.anniversaries.isEmpty() -> Notice.EMPTY
      else -> null
    }
    if (notice != null) {
      val message = labels.get(
        when (notice) {
          Notice.SIGNED_OUT -> "widgetSignedOut"
          Notice.LOCKED -> "widgetLocked"
          Notice.EMPTY -> "widgetEmpty"
        }
      )
      // Split layouts hide one container; the small layout has none, so its three views are hidden
      // one by one.
      if (split) {
        views.setViewVisibility(R.id.tm_anniv_split, View.GONE)
      } else {
        views.setViewVisibility(R.id.tm_anniv_panel_bg, View.GONE)
        views.setViewVisibility(R.id.tm_anniv_confetti, View.GONE)
        views.setViewVisibility(R.id.tm_anniv_content, View.GONE)
      }
      views.setViewVisibility(R.id.tm_anniv_empty, View.VISIBLE)
      views.setTextViewText(R.id.tm_anniv_empty_text, message)
      views.setViewVisibility(
        R.id.tm_anniv_empty_icon,
        if (height >= 110) View.VISIBLE else View.GONE
      )
      // The art is bound even when the icon view was just hidden for a height under 110, and the
      // live value is passed only for signed-in users.
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_anniv_empty_icon,
        R.drawable.tm_widget_xiaoshi,
        outfit = state.xiaoshiOutfit,
        sizeDp = 44,
        live = if (state.signedIn) state.xiaoshiLive else null,
        nowMs = now,
        explicitPose = "coupleHeart"
      )
      views.setContentDescription(
        android.R.id.background,
        labels.get("title") + ", " + message
      )
      return views
    }

    // Every view toggled by the notice branch is set again here, so the result does not depend on
    // the layout's default visibilities.
    views.setViewVisibility(R.id.tm_anniv_empty, View.GONE)
    views.setViewVisibility(R.id.tm_anniv_panel_bg, View.VISIBLE)
    views.setViewVisibility(R.id.tm_anniv_confetti, View.VISIBLE)
    if (split) views.setViewVisibility(R.id.tm_anniv_split, View.VISIBLE)

    val today = AnniversaryRules.today(now)
    val configuredId = AnniversaryWidgetConfig.get(context, appWidgetId)
    // featured is bound to the primary panel, and rest supplies the rows in the order select
    // returns them.
    val (featured, rest) = AnniversarySelection.select(state.anniversaries, configuredId, today, LunarTableCalendar)
    val featuredStatus = AnniversaryRules.status(featured!!, today, LunarTableCalendar)
    // Large layouts budget 54% of the height, at least 88, for up to 4 rows; medium uses the full
    // height and up to 2 rows. Either way the count is capped by rest.size. For example, height
    // 300 at fontScale 1.0 gives a budget of 162 and (162-12)/44 = 3 rows.
    val rowCount = when {
      large -> rowsThatFit(
        (height * 54 / 100).coerceAtLeast(88),
        context.resources.configuration.fontScale,
        MAX_LARGE_ROWS
      ).coerceAtMost(rest.size)
      medium -> rowsThatFit(
        height,
        context.resources.configuration.fontScale
      ).coerceAtMost(rest.size)
      else -> 0
    }
    // Only when rows exist does the primary panel shrink to 46% of the width (medium) or of the
    // height (large). For example, a large widget 300 tall gives a primaryHeight of 138.
    val primaryWidth = if (!large && rowCount > 0) (width * PANEL_PERCENT / 100) else width
    val primaryHeight = if (large && rowCount > 0) (height * PANEL_PERCENT / 100) else height
    val cue = bindPrimary(
      context,
      views,
      state,
      featured,
      featuredStatus,
      primaryWidth,
      primaryHeight,
      medium = medium && !large
    )
    bindConfetti(context, views, featured, featuredStatus, primaryWidth, primaryHeight)

    // The featured item's cue comes first, then one "title, status" entry per row.
    val spoken = mutableListOf(cue)
    if (split) {
      // Clears the container so that it holds only the rows added by this call.
      views.removeAllViews(R.id.tm_anniv_rows)
      for (item in rest.take(rowCount)) {
        val status = AnniversaryRules.status(item, today, LunarTableCalendar)
        val text = statusText(status, labels, state.locale)
        val tone = AnniversaryPalette.tone(item.color)
        val tile = AnniversaryPalette.panel(item.color)
        val row = RemoteViews(context.packageName, R.layout.tm_widget_anniversary_row)
        setColor(context, row, R.id.tm_anniv_row_tile, "setColorFilter", tile.lightFill, tile.darkFill)
        row.setImageViewResource(R.id.tm_anniv_row_icon, AnniversaryIcons.glyph(item.emoji))
        row.setTextViewText(R.id.tm_anniv_row_title, item.title)
        row.setTextViewText(R.id.tm_anniv_row_status, text)
        setColor(
          context,
          row,
          R.id.tm_anniv_row_status,
          "setTextColor",
          tone.lightForeground,
          tone.darkForeground
        )
        row.setContentDescription(R.id.tm_anniv_row, item.title + ", " + text)
        views.addView(R.id.tm_anniv_rows, row)
        spoken.add(item.title + ", " + text)
      }
      // A split layout with no rows hides the list, so the primary panel stands alone.
      views.setViewVisibility(
        R.id.tm_anniv_rows,
        if (rowCount == 0) View.GONE else View.VISIBLE
      )
    }
    views.setContentDescription(android.R.id.background, spoken.joinToString("; "))
    return views
  }

  /**
   * The row height is the larger of 44 dp and fontScale*31.2+8, and 12 dp is taken off before
   * dividing. For example, fontScale 1.3 gives 48.56; height 180 then gives 168/48.56 = 3, clamped
   * to 2.
   */
  internal fun rowsThatFit(height: Int, fontScale: Float, maxRows: Int = MAX_ROWS): Int {
    val rowHeight = maxOf(MIN_ROW_HEIGHT_DP, fontScale * BODY_LINE_HEIGHT_DP + 8)
    return (((height - 12) / rowHeight).toInt()).coerceIn(0, maxRows)
  }

  /**
   * Tints the panel and its text from the anniversary's colour and lays out the count. It returns
   * the spoken cue: title, status, chip and caption, with empty parts dropped, joined by ", ".
   */
  private fun bindPrimary(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    item: WidgetAnniversary,
    status: AnniversaryStatus,
    width: Int,
    height: Int,
    medium: Boolean
  ): String {
    val labels = state.anniversaryLabels
    val locale = state.locale
    val tile = AnniversaryPalette.panel(item.color)
    views.setViewVisibility(R.id.tm_anniv_content, View.VISIBLE)
    setColor(context, views, R.id.tm_anniv_panel_bg, "setColorFilter", tile.lightFill, tile.darkFill)
    for (id in PANEL_TEXT) {
      setColor(context, views, id, "setTextColor", tile.lightText, tile.darkText)
    }
    // The caption uses the panel text colour with its alpha byte replaced by 230, so it looks
    // slightly fainter.
    setColor(
      context,
      views,
      R.id.tm_anniv_caption,
      "setTextColor",
      tile.lightText.withAlpha(230),
      tile.darkText.withAlpha(230)
    )
    views.setTextViewText(R.id.tm_anniv_title, item.title)
    views.setImageViewResource(R.id.tm_anniv_emoji, AnniversaryIcons.glyph(item.emoji))
    setColor(context, views, R.id.tm_anniv_emoji, "setColorFilter", tile.lightText, tile.darkText)

    // On the day itself, the "today" label replaces the whole count group.
    val isToday = status.kind == AnniversaryKind.TODAY
    views.setViewVisibility(R.id.tm_anniv_count_group, if (isToday) View.GONE else View.VISIBLE)
    // The stacked line variants start hidden; the count branch below decides which to show.
    views.setViewVisibility(R.id.tm_anniv_prefix_line, View.GONE)
    views.setViewVisibility(R.id.tm_anniv_suffix_line, View.GONE)
    views.setViewVisibility(R.id.tm_anniv_today, if (isToday) View.VISIBLE else View.GONE)
    val text = statusText(status, labels, locale)
    if (!isToday) {
      val count = NumberFormat.getIntegerInstance(locale).format(status.days)
      val (prefix, unit) = phraseAround(status, labels)

      // The phrase stays beside the number only when the measured text widths
      // leave room for it; otherwise it moves to its own line.
      val contentWidth = (width - PANEL_PADDING).coerceAtLeast(24)
      val prefixLead = if (prefix.isEmpty()) 0 else textWidthDp(context, prefix, 13f) + 3
      val unitLead = if (unit.isEmpty()) 0 else textWidthDp(context, unit, 13f) + 3
      // Ordered largest first, so the search below keeps the biggest size that fits.
      val candidates = listOf(46f, 40f, 34f, 28f, 22f)
      // If the number at 34sp fits beside both phrases, both stay inline. Otherwise the prefix
      // moves to its own line, and the unit stays inline only if it fits beside the number and is
      // at most 2 characters long.
      val compact = fits(context, count, contentWidth, 34f, prefixLead + unitLead)
      val inlinePrefix = prefix.isEmpty() || compact
      val inlineUnit = compact || unit.isEmpty() || (
        fits(context, count, contentWidth, 34f, unitLead) && unit.length <= 2
        )
      // Only the phrases that stay inline take width from the number's size search.
      val reserved = (if (inlinePrefix) prefixLead else 0) + (if (inlineUnit) unitLead else 0)
      views.setTextViewText(R.id.tm_anniv_prefix, prefix)
      views.setViewVisibility(
        R.id.tm_anniv_prefix,
        if (prefix.isNotEmpty() && inlinePrefix) View.VISIBLE else View.GONE
      )
      views.setTextViewText(R.id.tm_anniv_prefix_line, prefix)
      views.setViewVisibility(
        R.id.tm_anniv_prefix_line,
        if (prefix.isNotEmpty() && !inlinePrefix) View.VISIBLE else View.GONE
      )
      views.setTextViewText(R.id.tm_anniv_number, count)
      views.setTextViewText(R.id.tm_anniv_unit, unit)
      views.setViewVisibility(
        R.id.tm_anniv_unit,
        if (unit.isNotEmpty() && inlineUnit) View.VISIBLE else View.GONE
      )
      views.setTextViewText(R.id.tm_anniv_suffix_line, unit)
      views.setViewVisibility(
        R.id.tm_anniv_suffix_line,
        if (unit.isNotEmpty() && !inlineUnit) View.VISIBLE else View.GONE
      )
      // For example, with contentWidth 120 and reserved 40, the number must measure at most 80 dp.
      // If no candidate fits, 20sp is used.
      val size = candidates.firstOrNull { fits(context, count, contentWidth, it, reserved) } ?: 20f
      views.setTextViewTextSize(R.id.tm_anniv_number, TypedValue.COMPLEX_UNIT_SP, size)
    } else {
      views.setTextViewText(R.id.tm_anniv_today, labels.get("today"))
    }

    // The chip appears only for a milestone, and its colours are set only when it is shown.
    val chipText = status.milestone?.let { milestoneText(it, labels, locale) }
    views.setViewVisibility(R.id.tm_anniv_chip_group, if (chipText == null) View.GONE else View.VISIBLE)
    if (chipText != null) {
      views.setTextViewText(R.id.tm_anniv_chip, chipText)
      setColor(context, views, R.id.tm_anniv_chip_bg, "setColorFilter", tile.lightChip, tile.darkChip)
      setColor(context, views, R.id.tm_anniv_chip, "setTextColor", tile.lightChipText, tile.darkChipText)
    }

    // Captions need at least 150 of panel height, or 180 when a chip also takes room.
    val caption = captionText(item, status, labels, locale)
    // Medium panels never show the caption; a milestone chip needs extra height.
    val captionVisible = !medium &&
      caption.isNotEmpty() &&
      height >= if (chipText == null) 150 else 180
    views.setViewVisibility(R.id.tm_anniv_caption, if (captionVisible) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.tm_anniv_caption, caption)
    return listOfNotNull(
      item.title,
      text,
      chipText,
      caption.takeIf { it.isNotEmpty() }
    ).joinToString(", ")
  }

  /**
   * Measures bold text, the same weight used for the number.
   */
  private fun fits(
    context: Context,
    value: String,
    maxWidth: Int,
    size: Float,
    reserved: Int
  ): Boolean = textWidthDp(context, value, size, bold = true) <= maxWidth - reserved

  /**
   * Today or a milestone makes the confetti intense, which changes how many pieces show and their
   * alpha. PIECES is indexed into the 11-entry slot and piece arrays, so it must hold no more than
   * 11 pieces.
   */
  private fun bindConfetti(
    context: Context,
    views: RemoteViews,
    item: WidgetAnniversary,
    status: AnniversaryStatus,
    width: Int,
    height: Int
  ) {
    val tile = AnniversaryPalette.panel(item.color)
    val intense = status.kind == AnniversaryKind.TODAY || status.milestone != null
    val rtl = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    val density = context.resources.displayMetrics.density
    val icon = AnniversaryIcons.glyph(item.emoji)
    AnniversaryConfetti.PIECES.forEachIndexed { index, piece ->
      val shown = index < AnniversaryConfetti.count(intense)
      views.setViewVisibility(
        CONFETTI_SLOTS[index],
        if (shown) View.VISIBLE else View.GONE
      )
      if (!shown) return@forEachIndexed
      val point = AnniversaryConfetti.offset(piece, width, height, rtl)
      // The offset is in dp and becomes start/top padding in pixels, rounded up with ceil.
      views.setViewPadding(
        CONFETTI_SLOTS[index],
        ceil(point.first * density).toInt(),
        ceil(point.second * density).toInt(),
        0,
        0
      )
      val id = CONFETTI_PIECES[index]
      // Pieces of kind 0 show the anniversary's own glyph.
      if (piece.kind == 0) views.setImageViewResource(id, icon)
      setColor(context, views, id, "setColorFilter", tile.lightText, tile.darkText)
      views.setInt(id, "setImageAlpha", AnniversaryConfetti.alpha(intense))
    }
  }

  /**
   * Picks the template by kind, fills in {unit}, and splits it around {count}. For example, "in
   * {count} {unit}" with unit "days" gives ("in", "days"). A template without {count} gives an
   * empty prefix and the unit alone. TODAY falls to "countdown", but bindPrimary calls this only
   * for other kinds.
   */
  fun phraseAround(status: AnniversaryStatus, labels: AnniversaryLabels): Pair<String, String> {
    val key = when (status.kind) {
      AnniversaryKind.COUNT_UP -> "dayCount"
      AnniversaryKind.PASSED -> "passed"
      else -> "countdown"
    }
    val phrase = labels.get(key).replace(
      "{unit}",
      labels.unit(status.days)
    )
    val slot = phrase.indexOf("{count}")
    if (slot < 0) return "" to labels.unit(status.days)
    return phrase.substring(0, slot).trim() to
      phrase.substring(slot + "{count}".length).trim()
  }

  /**
   * The count is formatted with the locale's digit grouping. "dayCount" receives no unit argument,
   * unlike "passed" and "countdown".
   */
  fun statusText(status: AnniversaryStatus, labels: AnniversaryLabels, locale: Locale): String {
    val count = NumberFormat.getIntegerInstance(locale).format(status.days)
    return when (status.kind) {
      AnniversaryKind.TODAY -> labels.get("today")
      AnniversaryKind.COUNT_UP -> labels.format("dayCount", "count" to count)
      AnniversaryKind.PASSED -> labels.format(
        "passed",
        "count" to count,
        "unit" to labels.unit(status.days)
      )
      AnniversaryKind.COUNTDOWN -> labels.format(
        "countdown",
        "count" to count,
        "unit" to labels.unit(status.days)
      )
    }
  }

  /**
   * Picks the years or the days template from milestone.years and formats the value by locale.
   */
  fun milestoneText(
    milestone: AnniversaryMilestone,
    labels: AnniversaryLabels,
    locale: Locale
  ): String {
    return labels.format(
      if (milestone.years) "milestoneYears" else "milestoneDays",
      "count" to NumberFormat.getIntegerInstance(locale).format(milestone.value)
    )
  }

  /**
   * A countdown shows the date of its next occurrence when status gives one, otherwise the stored
   * day. Lunar items get " · " and the lunar label appended.
   */
  private fun captionText(
    item: WidgetAnniversary,
    status: AnniversaryStatus,
    labels: AnniversaryLabels,
    locale: Locale
  ): String {
    val day = if (status.kind == AnniversaryKind.COUNTDOWN) {
      status.nextDayNumber ?: item.dayNumber
    } else {
      item.dayNumber
    }
    val date = formatDay(day, locale)
    return if (item.lunar) "$date · ${labels.get("lunar")}" else date
  }

  /**
   * clear() drops the current time fields, so only the year, month and day from ymd stay; ymd's
   * month is treated as 1-based because Calendar months start at 0. The pattern is the locale's
   * best form of year, abbreviated month and day.
   */
  private fun formatDay(dayNumber: Long, locale: Locale): String {
    val (year, month, day) = AnniversaryRules.ymd(dayNumber)
    val calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US)
    calendar.clear()
    calendar.set(year, month - 1, day)
    val format = SimpleDateFormat(
      DateFormat.getBestDateTimePattern(locale, "yMMMd"),
      locale
    )
    // Sets the formatter's calendar to Gregorian, so the printed year stays Gregorian for locales
    // whose default calendar is not.
    format.calendar = GregorianCalendar(TimeZone.getDefault(), locale)
    return format.format(calendar.time)
  }

  /**
   * From API 31, both colours are handed over and the system picks one when the night mode
   * changes. Below that, one colour is chosen from the uiMode at render time and stays until the
   * next render.
   */
  private fun setColor(
    context: Context,
    views: RemoteViews,
    id: Int,
    method: String,
    light: Int,
    dark: Int
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      views.setColorInt(id, method, light, dark)
    } else {
      val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
      views.setInt(
        id,
        method,
        if (night == Configuration.UI_MODE_NIGHT_YES) dark else light
      )
    }
  }

  /**
   * Uses sans-serif-medium at the sp size converted to pixels, then divides by density and rounds
   * up, so the widths agree with the dp layout sums.
   */
  private fun textWidthDp(
    context: Context,
    value: String,
    sizeSp: Float,
    bold: Boolean = false
  ): Int {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    paint.textSize = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP,
      sizeSp,
      context.resources.displayMetrics
    )
    paint.typeface = Typeface.create("sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
    return ceil(paint.measureText(value) / context.resources.displayMetrics.density).toInt()
  }

  /**
   * Gives the same status line a row would show for this item at time now.
   */
  fun describe(
    item: WidgetAnniversary,
    labels: AnniversaryLabels,
    locale: Locale,
    now: Long
  ): String {
    return statusText(
      AnniversaryRules.status(item, AnniversaryRules.today(now), LunarTableCalendar),
      labels,
      locale
    )
  }

  /**
   * Replaces the top byte: 0xFF112233.withAlpha(230) gives 0xE6112233.
   */
  private fun Int.withAlpha(alpha: Int): Int {
    return (alpha shl 24) or (this and 0x00ffffff)
  }

  private enum class Notice { SIGNED_OUT, LOCKED, EMPTY }

  /**
   * Each of these views gets the panel's text colour in bindPrimary.
   */
  private val PANEL_TEXT = intArrayOf(
    R.id.tm_anniv_title,
    R.id.tm_anniv_prefix_line,
    R.id.tm_anniv_prefix,
    R.id.tm_anniv_number,
    R.id.tm_anniv_unit,
    R.id.tm_anniv_suffix_line,
    R.id.tm_anniv_today
  )
  /**
   * Parallel to CONFETTI_PIECES: index i positions slot i and tints piece i.
   */
  private val CONFETTI_SLOTS = intArrayOf(
    R.id.tm_anniv_confetti_slot_0,
    R.id.tm_anniv_confetti_slot_1,
    R.id.tm_anniv_confetti_slot_2,
    R.id.tm_anniv_confetti_slot_3,
    R.id.tm_anniv_confetti_slot_4,
    R.id.tm_anniv_confetti_slot_5,
    R.id.tm_anniv_confetti_slot_6,
    R.id.tm_anniv_confetti_slot_7,
    R.id.tm_anniv_confetti_slot_8,
    R.id.tm_anniv_confetti_slot_9,
    R.id.tm_anniv_confetti_slot_10
  )
  private val CONFETTI_PIECES = intArrayOf(
    R.id.tm_anniv_confetti_0,
    R.id.tm_anniv_confetti_1,
    R.id.tm_anniv_confetti_2,
    R.id.tm_anniv_confetti_3,
    R.id.tm_anniv_confetti_4,
    R.id.tm_anniv_confetti_5,
    R.id.tm_anniv_confetti_6,
    R.id.tm_anniv_confetti_7,
    R.id.tm_anniv_confetti_8,
    R.id.tm_anniv_confetti_9,
    R.id.tm_anniv_confetti_10
  )
  private const val PANEL_PADDING = 28
  private const val MAX_ROWS = 2
  private const val MAX_LARGE_ROWS = 4
  /**
   * 44 dp is the smallest row height; the 31.2 dp line height is scaled by fontScale in
   * rowsThatFit.
   */
  private const val MIN_ROW_HEIGHT_DP = 44f
  private const val BODY_LINE_HEIGHT_DP = 31.2f
  /**
   * The share of the width or height kept by the primary panel when rows are shown.
   */
  private const val PANEL_PERCENT = 46
}
