/*
 * Builds the RemoteViews for a goal countdown widget. render picks one of four layouts from the
 * size and selects a goal, then shows either an empty state or a count, title, progress, next step
 * and date. Each row is measured in dp with StaticLayout and TextPaint. layout or leadLayout then
 * decide which rows and which count size fit the content height, keeping a running total of height
 * used. The wide flavour puts the count in a leading cell sized by leadLayout, narrow flavours
 * give it a row inside layout, and both finish through bindBody; tall flavours also list up to
 * three other goals beside a mascot.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import android.icu.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Holds no mutable state; every call measures and binds only from its arguments.
 */
object GoalCountdownWidget {
  // Vertical gap between rows.
  private const val GAP_DP = 4

  // Count sizes tried for the count row, largest first.
  private val SMALL_COUNT_DP = listOf(40f, 34f, 28f, 22f)

  // Count sizes tried for the wide layout's leading cell, largest first.
  private val LEAD_COUNT_DP = listOf(52f, 46f, 40f, 34f, 28f)

  // Leading cell width, capped at half the content width.
  private const val LEAD_WIDTH_DP = 96

  // Width taken by the divider between the leading cell and the body.
  private const val DIVIDER_SPACE_DP = 27

  // Count size used when the countdown has no number and shows its label instead.
  private const val SENTENCE_DP = 22f

  /**
   * Result of layout: countDp is null when no count sizes were given, and titleLines and nextLines
   * are 0 when the row is hidden, else 1 or 2.
   */
  data class GoalLayout(
    val countDp: Float?,
    val titleLines: Int,
    val showDate: Boolean,
    val showProgress: Boolean,
    val showValues: Boolean,
    val nextLines: Int
  )

  /** A leading-cell line density: a count size that fits its width and the lines that fill it. */
  data class LeadLayout(val countDp: Float, val showBefore: Boolean, val infoLines: Int)

  /**
   * Picks the leading cell's count size — the largest that fits the cell width and, together
   * with the before line and the info lines, the height — dropping info lines and then the
   * before line while the block overflows.
   */
  internal fun leadLayout(
    height: Int,
    width: Int,
    counts: List<Triple<Float, Int, Int>>,
    before: Int?,
    info: List<Int>,
  ): LeadLayout? {
    /**
     * With no sizes there is nothing to place, and render then hides the leading cell and its
     * divider.
     */
    if (counts.isEmpty()) return null
    /**
     * Sizes whose measured width exceeds the cell are dropped, and if none fit the smallest (last)
     * is kept so a count still shows; the label-only case passes width 0 and so always passes.
     */
    val fitting = counts.filter { it.third <= width }.ifEmpty { listOf(counts.last()) }
    /**
     * Options run from all info lines down to none, keeping the before line when it exists, then a
     * last option with neither; with a before line and two info lines this gives (true,2),
     * (true,1), (true,0), (false,0).
     */
    val options = (info.size downTo 0).map { (before != null) to it } + (false to 0)
    /**
     * distinct removes the repeated (false, 0) that appears when there is no before line.
     */
    for ((showBefore, infoLines) in options.distinct()) {
      // Half a gap (4 / 2 = 2 dp) separates the count from the info lines, and only when at least
      // one is shown.
      val extra =
        (if (showBefore && before != null) before else 0) +
          info.take(infoLines).sum() +
          if (infoLines > 0) GAP_DP / 2 else 0
      // Takes the first size, largest first, whose height plus the extra fits. Example: height
      // 100, before 16 and info 16 and 16 give extra 50; a 46 dp size 55 tall needs 105 and fails,
      // while a 40 dp size 48 tall needs 98 and wins with both lines.
      val count = fitting.firstOrNull { it.second + extra <= height }
      if (count != null) return LeadLayout(count.first, showBefore, infoLines)
    }
    /**
     * Nothing fits even alone, so the smallest fitting size is used and all other lines are
     * dropped.
     */
    return LeadLayout(fitting.last().first, false, 0)
  }

  /**
   * Fits the rows into [height]: the largest count size that leaves room for the title and
   * progress, then title, progress, next step, date and values in that order while they fit;
   * leftover height gives the title, then the next step, a second line.
   */
  internal fun layout(
    height: Int,
    rows: Rows,
  ): GoalLayout {
    // Running height spent in dp; every row after the first also pays GAP_DP.
    var used = 0
    fun fits(h: Int) =
      used + (if (used > 0) GAP_DP else 0) + h <= height
    fun take(h: Int) {
      used += (if (used > 0) GAP_DP else 0) + h
    }

    // Height the title and progress rows need, reserved before choosing the count size so the
    // largest count cannot crowd them out.
    val fixed =
      rows.title + (rows.progress?.let { it + GAP_DP } ?: 0)
    // Picks the largest size that leaves that room, else the smallest one; an empty list leaves
    // count null. Example: height 120, title 20 and progress 22 give fixed 46, so a 40 dp size 48
    // tall fits because 46 + 4 + 48 = 98.
    val count = rows.count.firstOrNull { (_, h) -> fixed + GAP_DP + h <= height } ?: rows.count.lastOrNull()
    // The chosen count is always taken, even a smallest size that does not fit, so the rows after
    // it may all be refused.
    count?.let { (_, h) -> take(h) }

    var titleLines = 0
    // A zero title height means there is no title row; the title is placed only after the count.
    if (rows.title > 0 && fits(rows.title)) {
      take(rows.title)
      titleLines = 1
    }
    // Each optional row is taken only if it fits what is left; after one is refused, a later,
    // shorter row can still fit.
    val showProgress = rows.progress?.let { fits(it) && run { take(it); true } } ?: false
    // The next step is tried before date and values, so it wins when space is short.
    var nextLines = if (rows.next != null && fits(rows.next)) 1 else 0
    if (nextLines == 1) take(rows.next!!)
    val showDate = rows.date?.let { fits(it) && run { take(it); true } } ?: false
    val showValues = rows.values?.let { fits(it) && run { take(it); true } } ?: false

    // Remaining height gives a second line to the title first, then to the next step.
    if (titleLines >= 1) {
      // At most two title lines, and extra lines pay no gap since they grow the same view.
      // Continuing the example, used reaches 118 after progress and a 16 dp next row, leaving no
      // room for a 20 dp second title line.
      val want = minOf(2, rows.titleLinesNeeded)
      while (titleLines < want && used + rows.title <= height) {
        titleLines++
        used += rows.title
      }
    }
    // Only a next row already shown may grow, and only after the title has had its chance at a
    // second line.
    while (rows.next != null && nextLines >= 1 && nextLines < minOf(2, rows.nextLinesNeeded) &&
      used + rows.next <= height
    ) {
      nextLines++
      used += rows.next
    }
    return GoalLayout(count?.first, titleLines, showDate, showProgress, showValues, nextLines)
  }

  /** Measured row heights handed to [layout]. */
  data class Rows(
    val count: List<Pair<Float, Int>>,
    val title: Int,
    val titleLinesNeeded: Int,
    val date: Int?,
    val progress: Int?,
    val values: Int?,
    val next: Int?,
    val nextLinesNeeded: Int
  )

  /**
   * Builds the whole widget for one size; width and height enter the same arithmetic as the dp
   * padding and dp row heights, and now drives the countdown, the dates and the mascot.
   */
  fun render(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
    appWidgetId: Int
  ): RemoteViews {
    // Width and height pick the flavour independently: wide adds a leading count cell,
    // tall adds the list of other goals.
    val wide = width >= 250
    val tall = height >= 250
    /**
     * Example: 300 by 200 gives wide only and tm_widget_goal_wide; 200 by 300 gives tall only; 300
     * by 300 gives the large layout.
     */
    val layoutId =
      when {
        tall && wide -> R.layout.tm_widget_goal_large
        tall -> R.layout.tm_widget_goal_tall
        wide -> R.layout.tm_widget_goal_wide
        else -> R.layout.tm_widget_goal
      }
    val views = RemoteViews(context.packageName, layoutId)
    val labels = state.goalLabels
    val goals = state.goals
    /**
     * No goal is selected when signed out or when the goal list is null, so the empty state covers
     * both cases.
     */
    val chosen =
      if (state.signedIn && goals != null) {
        GoalCountdownRules.select(goals, GoalWidgetConfig.get(context, appWidgetId))
      } else {
        null
      }

    if (chosen == null) {
      // Shows the empty label when signed in with a list but nothing was selected, and the
      // signedOut label otherwise.
      val emptyText =
        labels.get(
          if (state.signedIn && goals != null) {
            "empty"
          } else {
            "signedOut"
          }
        )
      views.setViewVisibility(R.id.tm_goal_content, View.GONE)
      views.setViewVisibility(R.id.tm_empty, View.VISIBLE)
      views.setTextViewText(R.id.tm_empty_text, emptyText)
      val pad = paddingDp(context)
      // Hide the icon when it and the text don't both fit the height.
      val small = height - 2 * pad <
        textHeightDp(context, 14f, emptyText) + 62
      // The icon shows only when the height less both paddings is at least the text height plus 62
      // dp; with height 110 and padding 12, text up to 24 dp tall keeps it.
      views.setViewVisibility(R.id.tm_empty_icon, if (small) View.GONE else View.VISIBLE)
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_empty_icon,
        R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        56,
        if (state.signedIn) {
          // The live mascot state is passed only when signed in.
          state.xiaoshiLive
        } else {
          null
        },
        nowMs = now,
        explicitPose = "trophy"
      )
      views.setContentDescription(android.R.id.background, labels.get("title") + ": " + emptyText)
      views.setOnClickPendingIntent(
        android.R.id.background,
        if (state.signedIn && goals != null) {
          // Signed-in users go to the goals screen, and signed-out users just open the app.
          WelvoVelWidgetRenderer.deepLink(context, WidgetGoal.GOALS_URL)
        } else {
          WelvoVelWidgetRenderer.openApp(context)
        }
      )
      return views
    }

    views.setViewVisibility(R.id.tm_goal_content, View.VISIBLE)
    views.setViewVisibility(R.id.tm_empty, View.GONE)
    /**
     * The whole widget opens the chosen goal.
     */
    views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.deepLink(context, chosen.url))

    val locale = state.locale
    /**
     * With no due date there is no countdown, so the count falls back to the progress percent.
     */
    val daysLeft = chosen.dueDate?.let { GoalCountdownRules.daysLeft(it, now) }
    val countdown = daysLeft?.let(GoalCountdownRules::countdown)
    val countdownText = countdown?.let { GoalCountdownRules.text(it, labels, locale) }
    val percent = chosen.progress
    val completed = percent == 100
    /**
     * Locale-aware integer format, e.g. 42 becomes "42%".
     */
    val percentText = percent?.let { "${NumberFormat.getIntegerInstance(locale).format(it)}%" }
    /**
     * Prefers the countdown; otherwise the percent is wrapped with the progress label as before
     * text and an empty after text. The count is null when neither exists.
     */
    val count =
      countdownText ?: percentText?.let {
        GoalCountdownRules.Text(
          "${labels.get("progress")} ",
          it,
          "",
          "${labels.get("progress")} $it"
        )
      }
    val target = chosen.dueDate?.let(GoalCountdownRules::parseDay)
    /**
     * The parsed month is 1-based and GregorianCalendar's is 0-based, hence the minus one; this
     * gives midnight of that day in the default time zone.
     */
    val dueMillis = target?.let { GregorianCalendar(it.first, it.second - 1, it.third).timeInMillis }
    val targetDate = dueMillis?.let { shortDate(locale, it, now) }
    /**
     * Long form for the content description, with the year only when it differs from now's year.
     */
    val targetValue =
      dueMillis?.let {
        "${labels.get("targetDate")} " + formatDate(locale, if (sameYear(it, now)) "MMMdEEE" else "yMMMdEEE", it)
      }
    /**
     * A reached goal shows the reached label, otherwise its own next step. There is no next row
     * when a percent or countdown already fills the count, and only then does the no-progress
     * label appear.
     */
    val next =
      when {
        completed -> labels.get("reached")
        chosen.nextStep != null -> chosen.nextStep
        percent != null || countdownText != null -> null
        else -> labels.get("noProgress")
      }
    /**
     * Uses the nextStep template only for a real pending step; otherwise the description is the
     * same text that is shown.
     */
    val nextDescription =
      if (!completed && chosen.nextStep != null) {
        labels.format("nextStep", "title" to chosen.nextStep)
      } else {
        next
      }

    val padDp = paddingDp(context)
    // Tall layouts list up to three other goals below the chosen one.
    val upcoming =
      if (tall) {
        // Other goals keep the list order, minus the chosen one, at most three.
        goals?.filter { it.id != chosen.id }?.take(3).orEmpty()
      } else {
        emptyList()
      }
    /**
     * Tall footer is 18 plus 26 per other goal, at least 48: one goal gives 48, two give 70 and
     * three give 96.
     */
    val footerDp = if (tall) maxOf(48, if (upcoming.isNotEmpty()) 18 + upcoming.size * 26 else 48) else 0
    /**
     * Tall content keeps at least 80 dp even when the footer takes more.
     */
    val contentHeightDp = (height - 2 * padDp - footerDp).coerceAtLeast(if (tall) 80 else 0)
    val contentWidthDp = (width - 2 * padDp).coerceAtLeast(1)
    /**
     * Example: content 300 gives a 96 dp leading cell and a 300 - 96 - 27 = 177 dp body; content
     * 150 caps the cell at 75.
     */
    val leadWidthDp = if (wide) minOf(LEAD_WIDTH_DP, contentWidthDp / 2) else contentWidthDp
    val bodyWidthDp = if (wide) contentWidthDp - leadWidthDp - DIVIDER_SPACE_DP else contentWidthDp

    // Measured row heights and line counts of the body.
    val titleHeightDp = textHeightDp(context, 15f, chosen.title)
    /**
     * Date and values rows are budgeted 2 dp under their measured line height.
     */
    val dateHeightDp = targetDate?.let { textHeightDp(context, 12f, it) - 2 }
    /**
     * Progress row is at least 8 dp, plus 6 when wide or 4 otherwise.
     */
    val progressHeightDp =
      percentText?.let { 8.coerceAtLeast(textHeightDp(context, 14f, it)) + if (wide) 6 else 4 }
    val valuesHeightDp = chosen.values?.let { textHeightDp(context, 12f, it) - 2 }
    val nextHeightDp =
      next?.let { (if (wide) 16 else 14).coerceAtLeast(textHeightDp(context, 12f, it)) + if (wide) 8 else 2 }
    val titleLinesNeeded = linesFor(context, chosen.title, 15f, bodyWidthDp)
    /**
     * Next text wraps on the body width less 22 dp; without next text it needs no lines.
     */
    val nextLinesNeeded = if (next != null) linesFor(context, next, 12f, bodyWidthDp - 11 - 11) else 0

    /**
     * The tone colours the count; a percent-only count has no tone and uses the goal percent
     * colour.
     */
    val countColor =
      when (countdown?.tone) {
        GoalCountdownRules.Tone.OVERDUE -> R.color.tm_widget_danger
        GoalCountdownRules.Tone.URGENT -> R.color.tm_widget_warning
        GoalCountdownRules.Tone.NORMAL -> R.color.tm_widget_text_primary
        null -> R.color.tm_widget_goal_percent
      }
    /**
     * A count with no number shows its label as text instead, allowed two lines.
     */
    val flatCount = count != null && count.count == null

    if (wide) {
      // Trimmed so spaces around the number don't count as before or after text in the leading
      // cell.
      val beforeText = count?.before?.trim().orEmpty()
      val afterText = count?.after?.trim().orEmpty()
      // Count sizes with their measured height and width for the leading cell.
      val leadCount =
        if (count == null) {
          emptyList()
        } else if (count.count == null) {
          // Label-only count: one 22 dp size, as tall as up to two wrapped lines, with width 0 so
          // leadLayout never drops it for width.
          listOf(
            textHeightDp(context, SENTENCE_DP, count.label, scalable = false)
              .times(linesFor(context, count.label, SENTENCE_DP, leadWidthDp, scalable = false).coerceAtMost(2))
              .let { Triple(SENTENCE_DP, it, 0) }
          )
        } else {
          // Every leading size is measured in fixed dp, ignoring the font scale, to match the dp
          // size set on the view.
          LEAD_COUNT_DP.map { dp ->
            Triple(
              dp,
              textHeightDp(context, dp, count.count, scalable = false),
              textWidthDp(context, count.count, dp, scalable = false)
            )
          }
        }
      // After-text and date share one line when it fits the leading cell; otherwise each
      // takes its own line.
      val infoLines: List<String> =
        if (count == null || countdownText == null) {
          // A percent-only count has no info lines.
          emptyList()
        } else if (flatCount) {
          // A label-only count shows only the date under it.
          listOfNotNull(targetDate)
        } else {
          val parts = listOf(afterText, targetDate.orEmpty()).filter(String::isNotBlank)
          parts
            .joinToString(" · ")
            .let { joined ->
              when {
                // After text and date joined with a middle dot stay on one line when they fit the
                // cell and split into two lines when they don't; a single part gives one line and
                // no parts give none.
                parts.size < 2 || textWidthDp(context, joined, 10f) <= leadWidthDp -> listOfNotNull(joined.ifEmpty { null })
                else -> parts
              }
            }
        }
      // A before height is passed only when the trimmed before text is not empty.
      val lead =
        leadLayout(
          contentHeightDp,
          leadWidthDp,
          leadCount,
          before = beforeText.takeIf(String::isNotEmpty)?.let { textHeightDp(context, 12f, it) },
          info = infoLines.map { textHeightDp(context, 12f, it) }
        )
      // A null lead (no count) hides both the leading cell and its divider.
      views.setViewVisibility(R.id.tm_goal_lead, if (lead != null) View.VISIBLE else View.GONE)
      views.setViewVisibility(R.id.tm_goal_divider, if (lead != null) View.VISIBLE else View.GONE)
      if (count != null && lead != null) {
        views.setTextViewText(R.id.tm_goal_before, beforeText)
        views.setViewVisibility(
          R.id.tm_goal_before,
          if (lead.showBefore && beforeText.isNotEmpty()) View.VISIBLE else View.GONE
        )
        views.setTextViewText(R.id.tm_goal_count, count.count ?: count.label)
        views.setTextViewTextSize(R.id.tm_goal_count, TypedValue.COMPLEX_UNIT_DIP, lead.countDp)
        // A number stays on one line, while a label may wrap to two.
        views.setInt(R.id.tm_goal_count, "setMaxLines", if (flatCount) 2 else 1)
        tint(context, views, R.id.tm_goal_count, countColor)
        // Info lines go to the after view and then the date view, each shown only if leadLayout
        // kept it.
        views.setTextViewText(R.id.tm_goal_after, infoLines.getOrNull(0).orEmpty())
        views.setViewVisibility(R.id.tm_goal_after, if (lead.infoLines >= 1) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.tm_goal_date, infoLines.getOrNull(1).orEmpty())
        views.setViewVisibility(R.id.tm_goal_date, if (lead.infoLines >= 2) View.VISIBLE else View.GONE)
      }
      // In the wide body the count and date sit in the leading cell, so layout gets no count sizes
      // and no date row.
      val show = layout(
        contentHeightDp,
        Rows(emptyList(), titleHeightDp, titleLinesNeeded, null, progressHeightDp, valuesHeightDp, nextHeightDp, nextLinesNeeded)
      )
      bindBody(views, chosen, countdownText, percentText, completed, next, show, context, state)
    } else {
      // Narrow layouts put the count in its own row above the body.
      val countRows: List<Pair<Float, Int>> =
        if (count == null) {
          emptyList()
        } else if (count.count == null) {
          // Label-only count: one 22 dp size, as tall as up to two lines wrapped on the full
          // content width.
          listOf(SENTENCE_DP to textHeightDp(context, SENTENCE_DP, count.label, scalable = false).let { it * linesFor(context, count.label, SENTENCE_DP, contentWidthDp, scalable = false).coerceAtMost(2) })
        } else {
          // Each size's row is as tall as the number or the 13 sp before-and-after text, whichever
          // is taller.
          SMALL_COUNT_DP.map { dp ->
            dp to
              maxOf(
                textHeightDp(context, dp, count.count, scalable = false),
                textHeightDp(context, 13f, count.before + count.after)
              )
          }
        }
      val show =
        layout(
          contentHeightDp,
          Rows(
            countRows,
            titleHeightDp,
            titleLinesNeeded,
            dateHeightDp,
            progressHeightDp,
            valuesHeightDp,
            nextHeightDp,
            nextLinesNeeded
          )
        )
      // The count row hides when there is no count or layout returned no size.
      views.setViewVisibility(R.id.tm_goal_count_row, if (count != null && show.countDp != null) View.VISIBLE else View.GONE)
      if (count != null && show.countDp != null) {
        views.setTextViewText(R.id.tm_goal_before, count.before)
        views.setTextViewText(R.id.tm_goal_count, count.count ?: count.label)
        views.setTextViewText(R.id.tm_goal_after, count.after)
        // Narrow rows keep the untrimmed before and after text and hide either one when blank.
        views.setViewVisibility(R.id.tm_goal_before, if (count.before.isBlank()) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.tm_goal_after, if (count.after.isBlank()) View.GONE else View.VISIBLE)
        views.setTextViewTextSize(R.id.tm_goal_count, TypedValue.COMPLEX_UNIT_DIP, show.countDp)
        views.setInt(R.id.tm_goal_count, "setMaxLines", if (flatCount) 2 else 1)
        tint(context, views, R.id.tm_goal_count, countColor)
      }
      // Here the date is a body row, shown only if layout kept it.
      views.setViewVisibility(R.id.tm_goal_date, if (show.showDate && targetDate != null) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.tm_goal_date, targetDate.orEmpty())
      bindBody(views, chosen, countdownText, percentText, completed, next, show, context, state)
    }

    if (tall) {
      // Clearing first keeps the list to exactly the goals added below.
      views.removeAllViews(R.id.tm_goal_other_rows)
      views.setViewVisibility(R.id.tm_goal_other_divider, if (upcoming.isNotEmpty()) View.VISIBLE else View.GONE)
      upcoming.forEach { goal ->
        val row = RemoteViews(context.packageName, R.layout.tm_widget_goal_other_row)
        // A goal at 100% gets the done icon.
        val done = goal.progress == 100
        row.setImageViewResource(
          R.id.tm_goal_other_icon,
          if (done) R.drawable.tm_widget_goal_step_done else R.drawable.tm_widget_goal_step_open
        )
        row.setTextViewText(R.id.tm_goal_other_title, goal.title)
        // Meta is the countdown label when the due date yields days left, else the percent, else
        // empty.
        val upcomingMeta =
          goal.dueDate?.let { date ->
            GoalCountdownRules.daysLeft(date, now)?.let {
              GoalCountdownRules.text(GoalCountdownRules.countdown(it), labels, locale).label
            }
          } ?: goal.progress?.let { "${NumberFormat.getIntegerInstance(locale).format(it)}%" }.orEmpty()
        row.setTextViewText(R.id.tm_goal_other_meta, upcomingMeta)
        // Each row opens its own goal.
        row.setOnClickPendingIntent(R.id.tm_goal_other_row, WelvoVelWidgetRenderer.deepLink(context, goal.url))
        views.addView(R.id.tm_goal_other_rows, row)
      }
      // Mascot beside the other goals; a trophy cameo once the goal is reached.
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_goal_mascot,
        if (completed) R.drawable.tm_widget_xiaoshi_happy else R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        if (wide) 44 else 40,
        state.xiaoshiLive,
        nowMs = now,
        explicitPose = if (completed) "trophy" else "happy"
      )
    }
    /**
     * The spoken summary joins the non-blank parts with commas: title, countdown, full target
     * date, progress, values and next step.
     */
    views.setContentDescription(
      android.R.id.background,
      listOf(chosen.title, countdownText?.label, targetValue, percentText?.let { "${labels.get("progress")} $it" }, chosen.values, nextDescription)
        .filter { it != null && it.isNotBlank() }
        .joinToString(", ")
    )
    return views
  }

  /**
   * Binds title, progress, values and next step from layout's result; it leaves the count and date
   * views alone.
   */
  private fun bindBody(
    views: RemoteViews,
    chosen: WidgetGoal,
    countdownText: GoalCountdownRules.Text?,
    percentText: String?,
    completed: Boolean,
    next: String?,
    show: GoalLayout,
    context: Context,
    state: WidgetState
  ) {
    views.setTextViewText(R.id.tm_goal_title, chosen.title)
    views.setViewVisibility(R.id.tm_goal_title, if (show.titleLines > 0) View.VISIBLE else View.GONE)
    // Max lines never drops below 1, so a hidden title still gets 1.
    views.setInt(R.id.tm_goal_title, "setMaxLines", show.titleLines.coerceAtLeast(1))
    views.setViewVisibility(R.id.tm_goal_progress_row, if (show.showProgress && chosen.progress != null) View.VISIBLE else View.GONE)
    // Bar maximum is 100; missing progress shows 0 while its row is hidden.
    views.setProgressBar(R.id.tm_goal_progress, 100, chosen.progress ?: 0, false)
    views.setTextViewText(R.id.tm_goal_percent, percentText.orEmpty())
    // The percent text beside the bar shows only when a countdown holds the count; otherwise the
    // percent already is the count.
    views.setViewVisibility(R.id.tm_goal_percent, if (countdownText != null && percentText != null) View.VISIBLE else View.GONE)
    views.setViewVisibility(R.id.tm_goal_values, if (show.showValues && chosen.values != null) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.tm_goal_values, chosen.values.orEmpty())
    views.setViewVisibility(R.id.tm_goal_next_row, if (show.nextLines > 0 && next != null) View.VISIBLE else View.GONE)
    // The icon appears only for a reached goal or a real next step, not for the no-progress label.
    views.setViewVisibility(R.id.tm_goal_next_icon, if (completed || chosen.nextStep != null) View.VISIBLE else View.GONE)
    views.setImageViewResource(
      R.id.tm_goal_next_icon,
      if (completed) R.drawable.tm_widget_goal_step_done else R.drawable.tm_widget_goal_step_open
    )
    views.setTextViewText(R.id.tm_goal_next, next.orEmpty())
    views.setInt(R.id.tm_goal_next, "setMaxLines", show.nextLines.coerceAtLeast(1))
    tint(context, views, R.id.tm_goal_next, if (completed) R.color.tm_widget_goal_percent else R.color.tm_widget_goal_step)
    // A tap completes the step only when signed in, not completed, with a step id and with the row
    // shown; otherwise it opens the goal.
    if (state.signedIn && !completed && !chosen.nextStepId.isNullOrEmpty() && show.nextLines > 0) {
      views.setOnClickPendingIntent(
        R.id.tm_goal_next_row,
        WelvoVelWidgetRenderer.completeGoalStep(context, state.ownerId, chosen.id, chosen.nextStepId)
      )
    } else {
      views.setOnClickPendingIntent(R.id.tm_goal_next_row, WelvoVelWidgetRenderer.deepLink(context, chosen.url))
    }
  }

  private fun tint(
    context: Context,
    views: RemoteViews,
    id: Int,
    color: Int
  ) {
    // On Android 12 and later the colour resource id is passed to the view; older releases get the
    // colour resolved here from the app context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      views.setColorStateList(id, "setTextColor", color)
    } else {
      views.setTextColor(id, context.getColor(color))
    }
  }

  private fun sameYear(
    first: Long,
    second: Long
  ): Boolean {
    // Both calendars use the default time zone and locale.
    val a = java.util.Calendar.getInstance().also { it.timeInMillis = first }
    val b = java.util.Calendar.getInstance().also { it.timeInMillis = second }
    return a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR)
  }

  /**
   * Numeric month and day, with the year only outside now's year, followed by the abbreviated
   * weekday.
   */
  private fun shortDate(
    locale: Locale,
    millis: Long,
    now: Long
  ): String =
    "${formatDate(locale, if (sameYear(millis, now)) "Md" else "yMd", millis)} ${formatDate(locale, "EEE", millis)}"

  private fun formatDate(
    locale: Locale,
    skeleton: String,
    millis: Long
  ): String {
    // Turns the skeleton into the locale's own field order and separators.
    val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
    return SimpleDateFormat(pattern, locale).format(millis)
  }

  private fun paddingDp(context: Context): Int {
    val dm = context.resources.displayMetrics
    // Padding dimension in pixels over density, rounded up to whole dp.
    return Math.ceil((context.resources.getDimension(R.dimen.tm_widget_padding) / dm.density).toDouble()).toInt()
  }

  // Height of one line of text in dp; scalable measures the size in sp (following the
  // font scale), otherwise in dp.
  private fun textHeightDp(
    context: Context,
    sizeSp: Float,
    text: String,
    scalable: Boolean = true
  ): Int {
    // Blank text is measured as a fixed sample so the row still gets one line's height, and line
    // breaks are flattened so a single line is measured.
    val sample = text.ifBlank { "漢Ag" }.replace('\n', ' ').replace('\r', ' ')
    // A very wide layout so the text never wraps.
    val layout = build(context, sample, sizeSp, 100_000, scalable)
    val dm = context.resources.displayMetrics
    // The first line's bottom includes font padding, because build sets includePad; it is rounded
    // up to whole dp.
    return Math.ceil((layout.getLineBottom(0) / dm.density).toDouble()).toInt()
  }

  // Advance width of the text in dp.
  private fun textWidthDp(
    context: Context,
    text: String,
    sizeSp: Float,
    scalable: Boolean = true
  ): Int {
    val dm = context.resources.displayMetrics
    // Advance width in pixels over density, rounded up.
    return Math.ceil((paint(context, sizeSp, scalable).measureText(text) / dm.density).toDouble()).toInt()
  }

  private fun paint(
    context: Context,
    sizeSp: Float,
    scalable: Boolean
  ): TextPaint {
    val dm = context.resources.displayMetrics
    return TextPaint(Paint.ANTI_ALIAS_FLAG).also {
      // Scalable sizes are sp and follow the user's font scale; the others are fixed dp.
      it.textSize =
        TypedValue.applyDimension(
          if (scalable) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_DIP,
          sizeSp,
          dm
        )
      // Every measurement uses the medium sans-serif typeface.
      it.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
  }

  private fun build(
    context: Context,
    text: String,
    sizeSp: Float,
    widthDp: Int,
    scalable: Boolean
  ): StaticLayout {
    val sample = text.ifBlank { "漢Ag" }
    val dm = context.resources.displayMetrics
    // Width in pixels, at least 1 so the builder always gets a positive width.
    val width = maxOf(1, (widthDp * dm.density).toInt())
    val builder =
      StaticLayout.Builder
        .obtain(sample, 0, sample.length, paint(context, sizeSp, scalable), width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // From Android 9, line heights also count fallback fonts, so mixed-script text measures
      // taller.
      builder.setUseLineSpacingFromFallbacks(true)
    }
    return builder.build()
  }

  /**
   * Wrapped line count of the text at the given width, never below 1.
   */
  private fun linesFor(
    context: Context,
    text: String,
    sizeSp: Float,
    widthDp: Int,
    scalable: Boolean = true
  ): Int = build(context, text, sizeSp, widthDp, scalable).lineCount.coerceAtLeast(1)
}
