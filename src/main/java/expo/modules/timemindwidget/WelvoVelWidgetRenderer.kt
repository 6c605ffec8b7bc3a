/*
 * Builds the RemoteViews for every home-screen widget kind and pushes them to AppWidgetManager.
 * updateAll asks the manager for each kind's installed ids, refreshWidgets runs the per-kind
 * update and then always passes the outcome to scheduleRefresh, and update reads one WidgetState
 * snapshot per kind and draws each id through render. render turns the launcher's option bundle
 * into one or more sizes in dp and calls renderAtSize, which dispatches to the Today, Next,
 * Progress, Quick Add and week calendar renderers in this object or to separate widget objects.
 * Those renderers measure text with TextPaint and StaticLayout and feed the numbers into pure
 * layout functions such as todayLayout, nextLayout, progressLayout, quickAddLayout and
 * calendarLayout. They then bind the result together with PendingIntents for deep links, task
 * completion and app launch.
 */
package expo.modules.timemindwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateFormat
import android.util.Log
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import android.icu.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Holds only constants and functions, no mutable fields, so every call builds fresh RemoteViews or
 * intents from its arguments and calls may run in any order.
 */
object WelvoVelWidgetRenderer {
  /**
   * Action of the broadcast built by completeTask; that intent targets WidgetActionReceiver and
   * also carries the ids under EXTRA_TASK_ID and EXTRA_OWNER_ID.
   */
  internal const val ACTION_COMPLETE = "expo.modules.timemindwidget.action.COMPLETE"
  internal const val ACTION_REFRESH = "expo.modules.timemindwidget.action.REFRESH"
  internal const val EXTRA_TASK_ID = "taskId"
  internal const val EXTRA_OWNER_ID = "ownerId"
  /**
   * Text sizes in sp and view sizes in dp that the measurements below work with, for example the
   * 0.6 column weight, the 44 dp ring, the 112 dp large icon and the 22 sp calendar heading.
   */
  internal const val CALENDAR_MONTH_SP = 22f
  internal const val COUNT_LABEL_SP = 15f
  internal const val EMPTY_LARGE_SP = 20f
  internal const val EMPTY_MASCOT_LARGE_DP = 112
  internal const val HEADER_GAP_DP = 7
  internal const val HEADER_ICON_DP = 22
  internal const val HEADER_TITLE_SP = 15f
  internal const val MASCOT_RING_DP = 44
  internal const val MORE_PILL_MARGIN_DP = 4
  internal const val NARROW_DAY_WEIGHT = 0.6f
  internal const val PROGRESS_FRACTION_SP = 20f
  internal const val ROW_TIME_SP = 13f
  /**
   * Task creation deep link, used by every Quick Add tap target and the calendar add button; the
   * voice button appends query parameters to it.
   */
  private const val CREATE_URL = "welvovel://create-task"
  /**
   * Caps the Today rows, through todayLayout and the visible list, and the number of entries per
   * calendar day whose titles are measured for the entry band height.
   */
  private const val MAX_ROWS = 6

  /**
   * Returns true only when the manager was reachable, every kind's id query and every draw
   * succeeded, and the scheduler reported success.
   */
  fun updateAll(context: Context): Boolean {
    val manager = try {
      checkNotNull(AppWidgetManager.getInstance(context)) {
        "Widget manager unavailable"
      }
    } catch (exception: Exception) {
      // Without a manager nothing is known about installed widgets, so the refresh is still
      // scheduled, with UNKNOWN presence and a failed publication.
      Log.w(TAG, "Failed to access widget manager", exception)
      scheduleRefresh(context, WidgetPresence.UNKNOWN, publicationSucceeded = false)
      return false
    }
    // A null id array is turned into an exception, so refreshWidgets counts that kind's query as
    // failed instead of treating it as a kind with no widgets.
    return refreshWidgets(
      kinds = WidgetKind.values().asIterable(),
      installedIds = { kind ->
        checkNotNull(
          manager.getAppWidgetIds(ComponentName(context, kind.provider)),
        ) { "Widget query returned no result" }
      },
      update = { kind, ids, now -> update(context, manager, kind, ids, now) },
      schedule = { presence, success, now ->
        scheduleRefresh(context, presence, success, now)
      },
      onFailure = { kind, exception ->
        Log.w(TAG, "Failed to refresh ${kind?.kind ?: "widget schedule"}", exception)
      },
    )
  }

  private fun update(
    context: Context,
    manager: AppWidgetManager,
    kind: WidgetKind,
    ids: IntArray,
    now: Long,
  ): Boolean {
    // No ids means nothing to draw and counts as success, so the snapshot is not read for such a
    // kind.
    if (ids.isEmpty()) return true
    // The snapshot is read once per kind and shared by all of that kind's ids; a read failure
    // fails the kind without drawing any of its widgets.
    val state = try {
      WidgetStore.read(context)
    } catch (exception: Exception) {
      Log.w(TAG, "Failed to read ${kind.kind} widget snapshot", exception)
      return false
    }
    return updateEachWidget(
      ids = ids,
      draw = { id ->
        val options = manager.getAppWidgetOptions(id) ?: Bundle()
        manager.updateAppWidget(id, render(context, kind, state, options, now, id))
        // The Today list's rows come from its service, which reloads them on this notice.
        if (kind == WidgetKind.TODAY) manager.notifyAppWidgetViewDataChanged(id, R.id.tm_rows_list)
      },
      onFailure = { id, exception ->
        Log.w(TAG, "Failed to draw ${kind.kind} widget $id", exception)
      },
    )
  }

  /**
   * One failing id does not stop the others: its exception goes to onFailure, the loop continues,
   * and the result is false if any draw threw. An empty array returns true.
   */
  internal fun updateEachWidget(
    ids: IntArray,
    draw: (Int) -> Unit,
    onFailure: (Int, Exception) -> Unit,
  ): Boolean {
    var success = true
    ids.forEach { id ->
      try {
        draw(id)
      } catch (exception: Exception) {
        onFailure(id, exception)
        success = false
      }
    }
    return success
  }

  /**
   * Every effect comes in as a function, so this loop's bookkeeping needs no Android objects. now
   * is read once, so every update and the final schedule call see the same timestamp.
   */
  internal fun <Kind> refreshWidgets(
    kinds: Iterable<Kind>,
    installedIds: (Kind) -> IntArray,
    update: (Kind, IntArray, Long) -> Boolean,
    schedule: (WidgetPresence, Boolean, Long) -> Boolean,
    onFailure: (Kind?, Exception) -> Unit,
    now: Long = System.currentTimeMillis(),
  ): Boolean {
    var success = true
    var queriesSucceeded = true
    var hasInstalledWidget = false
    kinds.forEach { kind ->
      val ids = try {
        // A failed query makes the whole run unsuccessful and, because that kind's widgets are now
        // unknown, keeps presence from being reported as NONE.
        installedIds(kind)
      } catch (exception: Exception) {
        onFailure(kind, exception)
        success = false
        queriesSucceeded = false
        return@forEach
      }
      // Kinds with no installed widgets are skipped without calling update and do not count
      // towards INSTALLED.
      if (ids.isEmpty()) return@forEach
      hasInstalledWidget = true
      try {
        // The call sits on the left of && so it still runs after an earlier failure; a false
        // result and a thrown exception both clear success.
        success = update(kind, ids, now) && success
      } catch (exception: Exception) {
        onFailure(kind, exception)
        success = false
      }
    }
    // INSTALLED wins whenever any kind had ids, even if another query failed; NONE needs every
    // query to succeed with empty results; otherwise UNKNOWN. Example: one kind returns [5] and
    // another throws gives INSTALLED; all empty gives NONE; one throws and the rest are empty
    // gives UNKNOWN.
    val presence = when {
      hasInstalledWidget -> WidgetPresence.INSTALLED
      queriesSucceeded -> WidgetPresence.NONE
      else -> WidgetPresence.UNKNOWN
    }
    try {
      // schedule always runs and receives the success so far; its own result is ANDed in after the
      // call, and an exception from it is reported with a null kind.
      success = schedule(presence, success, now) && success
    } catch (exception: Exception) {
      onFailure(null, exception)
      success = false
    }
    return success
  }

  /**
   * Any failure, including a null result, yields an empty array, so a caller cannot tell a failed
   * query from a kind with no widgets.
   */
  fun installedIds(
    context: Context,
    manager: AppWidgetManager,
    kind: WidgetKind,
  ): IntArray =
    runCatching {
      manager.getAppWidgetIds(ComponentName(context, kind.provider))
    }.getOrNull() ?: IntArray(0)

  /**
   * Classifies by the size in dp: a width below 250 is small whatever the height; otherwise a
   * height of at least 250 is large, else medium. Example: 320 × 110 gives systemMedium, 320 × 300
   * gives systemLarge, 200 × 400 gives systemSmall.
   */
  fun family(kind: WidgetKind, options: Bundle): String {
    val size = size(kind, options)
    return when {
      size.first < 250 -> "systemSmall"
      size.second >= 250 -> "systemLarge"
      else -> "systemMedium"
    }
  }

  /**
   * Pairs the minimum width with the maximum height, the portrait-orientation size; each value
   * falls back on its own when the bundle holds zero or a negative number.
   */
  private fun size(kind: WidgetKind, options: Bundle): Pair<Int, Int> {
    val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
    // Fallback sizes in dp, keyed by the WidgetKind constant.
    val fallback = when (kind) {
      WidgetKind.TODAY, WidgetKind.WORK_COUNTDOWN, WidgetKind.LIFE_CLOCK_TODAY -> 250 to 110
      WidgetKind.NEXT -> 180 to 40
      WidgetKind.WEEK_CALENDAR -> 350 to 350
      WidgetKind.PROGRESS, WidgetKind.QUICK_ADD, WidgetKind.MOOD_CHECK_IN, WidgetKind.ANNIVERSARY,
      WidgetKind.LIFE_CLOCK, WidgetKind.LIFE_AGE, WidgetKind.GOAL_COUNTDOWN, WidgetKind.PARCELS,
      WidgetKind.COUPLE, WidgetKind.SPACE, WidgetKind.XIAOSHI -> 110 to 110
    }
    return (if (minW > 0) minW else fallback.first) to
      (if (maxH > 0) maxH else fallback.second)
  }

  private fun render(
    context: Context,
    kind: WidgetKind,
    state: WidgetState,
    options: Bundle,
    now: Long,
    appWidgetId: Int,
  ): RemoteViews {
    // LIFE_AGE always gets a single RemoteViews drawn at the portrait size and skips both
    // responsive paths below.
    if (kind == WidgetKind.LIFE_AGE) {
      val (width, height) = size(kind, options)
      return renderAtSize(context, kind, state, width, height, now, appWidgetId)
    }

    // Render one frame per launcher-reported size, up to 16 of them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Reads the platform's per-size option list; any exception while reading it yields null and
      // falls through to the two-orientation path.
      val sizes = runCatching {
        options
          .getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
          ?.filter {
            // Non-finite and non-positive sizes are dropped, and distinct removes repeats that
            // would otherwise overwrite the same map key.
            it.width.isFinite() && it.height.isFinite() &&
              it.width > 0f && it.height > 0f
          }
          ?.distinct()
          ?.take(16)
          // Each Today frame holds its own list adapter, so only a few distinct sizes are kept.
          ?.let { if (kind == WidgetKind.TODAY) TodayTasksScrollableList.selectResponsiveSizes(it) { size -> size.width.toInt() to size.height.toInt() } else it }
      }.getOrNull()
      // Only a non-empty map reaches the RemoteViews map constructor; with no usable size the code
      // falls back to orientation-based rendering.
      if (!sizes.isNullOrEmpty()) {
        // A linked map keeps the sizes in the order the launcher listed them.
        val frames = linkedMapOf<SizeF, RemoteViews>()
        // Width and height are truncated to whole dp for layout, while the exact fractional height
        // goes on as reportedHeightDp for Today's row fitting. Example: 180.7 × 110.4 dp draws at
        // 180 × 110 but fits rows against 110.4 dp.
        sizes.forEach { sizeDp ->
          frames[sizeDp] = renderAtSize(
            context,
            kind,
            state,
            sizeDp.width.toInt(),
            sizeDp.height.toInt(),
            now,
            appWidgetId,
            sizeDp.height,
          )
        }
        return RemoteViews(frames)
      }
    }

    val (width, height) = size(kind, options)
    // These are the landscape extents, maximum width and minimum height, each falling back to the
    // portrait value when the bundle holds zero.
    val landscapeWidth = options
      .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
      .takeIf { it > 0 } ?: width
    val landscapeHeight = options
      .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
      .takeIf { it > 0 } ?: height
    val portrait = renderAtSize(
      context,
      kind,
      state,
      width,
      height,
      now,
      appWidgetId,
    )
    // When both orientations report the same size, one layout serves both and no second render is
    // done.
    if (landscapeWidth == width && landscapeHeight == height) return portrait
    // Landscape uses the maximum width and minimum height, portrait the reverse.
    val landscape = renderAtSize(
      context,
      kind,
      state,
      landscapeWidth,
      landscapeHeight,
      now,
      appWidgetId,
    )
    // The two-argument constructor takes the landscape views first and the portrait views second.
    return RemoteViews(landscape, portrait)
  }

  /**
   * reportedHeightDp defaults to the integer height; only the size-list path passes a fractional
   * value, and only TODAY reads it.
   */
  private fun renderAtSize(
    context: Context,
    kind: WidgetKind,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
    appWidgetId: Int,
    reportedHeightDp: Float = height.toFloat(),
  ): RemoteViews = when (kind) {
    WidgetKind.TODAY ->
      renderToday(context, state, width, height, now, reportedHeightDp, appWidgetId)
    WidgetKind.NEXT -> renderNext(context, state, width, height, now)
    WidgetKind.PROGRESS -> renderProgress(context, state, width, height, now)
    WidgetKind.QUICK_ADD -> renderQuickAdd(context, state, width, height, now)
    WidgetKind.LIFE_CLOCK -> LifeClockWidget.render(context, state, width, height, now)
    WidgetKind.LIFE_AGE -> LifeAgeWidget.render(context, state, width, height, now)
    WidgetKind.WEEK_CALENDAR ->
      renderWeekCalendar(context, state, width, height, now)
    WidgetKind.MOOD_CHECK_IN -> MoodCheckInWidget.render(context, state, width, height, now)
    WidgetKind.ANNIVERSARY ->
      AnniversaryWidgetRenderer.render(context, state, width, height, now, appWidgetId)
    WidgetKind.WORK_COUNTDOWN ->
      WorkCountdownWidget.render(context, state, width, height, now)
    WidgetKind.GOAL_COUNTDOWN ->
      GoalCountdownWidget.render(context, state, width, height, now, appWidgetId)
    WidgetKind.PARCELS -> ParcelWidget.render(context, state, width, height, now)
    WidgetKind.COUPLE -> CoupleWidget.render(context, state, width, height, now)
    WidgetKind.SPACE -> SpaceWidget.render(context, state, width, height, now)
    WidgetKind.LIFE_CLOCK_TODAY ->
      LifeClockTodayWidget.render(context, state, width, height, now)
    WidgetKind.XIAOSHI ->
      XiaoShiWidget.render(context, state, width, height, now)
  }

  /**
   * Picks the wide layout (width at least 250, height below 250) or the narrow one, then draws
   * either an empty state sized with dp arithmetic or a task list whose row count comes from
   * todayLayout in pixels. The empty branch returns early, so the list code further down only runs
   * with at least one pending task.
   */
  private fun renderToday(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
    reportedHeightDp: Float,
    appWidgetId: Int,
  ): RemoteViews {
    val wide = width >= 250 && height < 250
    val layoutId = if (wide) R.layout.tm_widget_today_wide else R.layout.tm_widget_today
    val views = RemoteViews(context.packageName, layoutId)
    val labels = state.labels
    // summary supplies the pending tasks plus completed, total and allDone values for the day
    // containing now; every count and text below is derived from it.
    val summary = WidgetSchedule.today(state.tasks, now)

    views.setOnClickPendingIntent(android.R.id.background, openApp(context))
    views.setContentDescription(
      android.R.id.background,
      "${labels["today"]}: ${summary.pending.size} ${labels["remaining"]}",
    )
    // The weekday with month and day, and the per-row times further down, appear only in the tall
    // narrow layout; the other layouts show just the weekday.
    val showDate = !wide && height >= 250
    val weekdayText = if (showDate) {
      "${formatDate(state.locale, "EEEE", now)} · " +
        formatDate(state.locale, "MMMd", now)
    } else {
      formatDate(state.locale, "EEEE", now)
    }
    views.setTextViewText(R.id.tm_weekday, weekdayText)
    // Signed-out users see a blank count and a blank count label.
    views.setTextViewText(
      R.id.tm_count,
      if (state.signedIn) summary.pending.size.toString() else "",
    )
    views.setTextViewText(
      R.id.tm_count_label,
      if (state.signedIn) labels["remaining"] else "",
    )
    // Integer percent, rounded down, and 0 when there are no tasks. Example: 2 of 3 completed
    // gives 200 / 3 = 66.
    val percent = if (summary.total > 0) {
      (summary.completed * 100) / summary.total
    } else {
      0
    }
    views.setProgressBar(R.id.tm_progress, 100, percent, false)
    views.setContentDescription(
      R.id.tm_progress,
      labels.format("progress", "done" to summary.completed, "total" to summary.total),
    )
    // INVISIBLE rather than GONE keeps the bar's space in the layout when signed out or when there
    // are no tasks.
    views.setViewVisibility(
      R.id.tm_progress,
      if (state.signedIn && summary.total > 0) View.VISIBLE else View.INVISIBLE,
    )
    // The rows container is emptied before this pass adds its own rows, so it holds only rows from
    // this render.
    views.removeAllViews(R.id.tm_rows)
    // The look and line are picked from the day's completion ratio; signed-out users get neither,
    // which selects the fallback drawables and the signedOut text.
    val xiaoShiCell = WidgetXiaoShiLine.cell(summary.completed, summary.total, now)
    val xiaoShiLook =
      if (state.signedIn) state.xiaoshi.look(xiaoShiCell) else null
    val xiaoShiLine =
      if (state.signedIn) state.xiaoshi.line(xiaoShiCell) else null
    // The wide layout uses the full drawable at 38 dp in tm_mascot, the narrow one the face
    // drawable at 28 dp in the ring; with no look both use the default drawable.
    if (wide) {
      bindXiaoShi(
        context,
        views,
        R.id.tm_mascot,
        face = false,
        xiaoShiLook,
        xiaoShiLook?.let { WidgetXiaoShiLine.fullDrawable(it, summary.allDone) }
          ?: R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        38,
      )
    } else {
      bindXiaoShi(
        context,
        views,
        R.id.tm_ring_mascot,
        face = true,
        xiaoShiLook,
        xiaoShiLook?.let { WidgetXiaoShiLine.faceDrawable(it) }
          ?: R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        28,
      )
    }
    // Precedence is signed out, then the line from state.xiaoshi, then allDone, then the generic
    // empty label, so a line replaces the allDone text whenever one exists.
    val emptyText = when {
      !state.signedIn -> labels["signedOut"]
      xiaoShiLine != null -> xiaoShiLine
      summary.allDone -> labels["allDone"]
      else -> labels["empty"]
    }

    // paddingDp is in dp, rounded up, while verticalPadding is in pixels from the layout-specific
    // dimension; the empty branch converts the latter back to dp and the list branch uses it as
    // is.
    val paddingDp = widgetPaddingDp(context)
    val density = context.resources.displayMetrics.density
    val verticalPadding = context.resources.getDimensionPixelSize(
      if (wide) R.dimen.tm_widget_today_wide_vertical_padding
      else R.dimen.tm_widget_today_vertical_padding,
    )
    // Computed once and shared by the summary column visibility, the check gutter, the empty text
    // width and the row time check.
    val widthLayout = todayWidthLayout(width, paddingDp, wide, minimumTitleWidthDp(context))

    // In the wide layout the header lives in the 104 dp summary column; in the narrow layout it
    // shares the content width with the 44 dp ring.
    fitHeaderIcon(
      context = context,
      views = views,
      title = weekdayText,
      available = if (wide) TODAY_SUMMARY_DP else width - paddingDp * 2 - MASCOT_RING_DP,
    )

    if (wide) {
      views.setViewVisibility(
        R.id.tm_summary,
        if (widthLayout.showSummary) View.VISIBLE else View.GONE,
      )
    }
    // Sets the narrow empty-state look, small mascot shown, large icon hidden, no top padding and
    // 14 sp text, before the dated branch below may override it.
    if (!wide) {
      views.setViewVisibility(R.id.tm_mascot, View.VISIBLE)
      views.setViewVisibility(R.id.tm_empty_icon_large, View.GONE)
      views.setViewPadding(R.id.tm_empty, 0, 0, 0, 0)
      views.setTextViewTextSize(
        R.id.tm_empty_text,
        TypedValue.COMPLEX_UNIT_SP,
        14f,
      )
    }
    if (summary.pending.isEmpty()) {
      views.setViewVisibility(R.id.tm_empty, View.VISIBLE)
      views.setTextViewText(R.id.tm_empty_text, emptyText)
      views.setContentDescription(android.R.id.background, emptyText)
      // Content height in dp, with each pixel padding rounded up to dp before doubling. Example:
      // height 300 and 25 px padding at density 2 give ceil(12.5) = 13, so 300 − 26 = 274.
      val contentHeight = height - ceil(verticalPadding / density).toInt() * 2
      // The title line is at least 22 dp, the header icon size, and the count line is the taller
      // of the 28 or 30 sp digits and the 15 sp label.
      val titleHeight = maxOf(
        HEADER_ICON_DP,
        textHeightDp(context, HEADER_TITLE_SP, weekdayText),
      )
      val countHeight = maxOf(
        textHeightDp(context, if (wide) 28f else 30f, summary.pending.size.toString()),
        textHeightDp(context, COUNT_LABEL_SP, labels["remaining"]),
      )
      if (wide) {
        // In the wide empty state the count group needs title, count and a 7 dp gap to fit; the
        // mascot needs 45 dp more than title and count.
        val hasQuietCount = titleHeight + countHeight + HEADER_GAP_DP <= contentHeight
        views.setViewVisibility(
          R.id.tm_mascot,
          if (titleHeight + countHeight + 45 <= contentHeight) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
          R.id.tm_count_group,
          if (hasQuietCount) View.VISIBLE else View.GONE,
        )
      }
      if (showDate && state.signedIn) {
        // The dated layout keeps the header and pushes the empty block below it with top padding
        // in pixels for a header of at least 44 dp plus a 4 dp gap.
        val headerHeight = maxOf(MASCOT_RING_DP, titleHeight + countHeight)
        val textWidth = width - paddingDp * 2
        views.setViewVisibility(R.id.tm_content, View.VISIBLE)
        views.setViewVisibility(R.id.tm_header, View.VISIBLE)
        views.setViewVisibility(R.id.tm_mascot, View.GONE)
        views.setViewVisibility(R.id.tm_more, View.GONE)
        views.setViewPadding(
          R.id.tm_empty,
          0,
          ceil((headerHeight + 4) * context.resources.displayMetrics.density).toInt(),
          0,
          0,
        )
        // The 20 sp copy is limited to one or two lines, and the fit check multiplies the one-line
        // height by that count.
        val largeLines = textLines(context, emptyText, EMPTY_LARGE_SP, textWidth)
          .coerceIn(1, 2)
        val largeHeight = textHeightDp(context, EMPTY_LARGE_SP, emptyText)
        // If the 20 sp copy fits below the header, the 112 dp art and large text are used;
        // otherwise the 56 dp icon is used and fitEmpty sizes the 14 sp text.
        if (largeEmptyFits(contentHeight, headerHeight, largeHeight * largeLines)) {
          bindXiaoShi(
            context,
            views,
            R.id.tm_empty_icon_large,
            face = false,
            xiaoShiLook,
            xiaoShiLook?.let { WidgetXiaoShiLine.fullDrawable(it, summary.allDone) }
              ?: if (summary.allDone) {
                R.drawable.tm_widget_xiaoshi_happy
              } else {
                R.drawable.tm_widget_xiaoshi
              },
            state.xiaoshiOutfit,
            EMPTY_MASCOT_LARGE_DP,
          )
          views.setViewVisibility(R.id.tm_empty_icon_large, View.VISIBLE)
          views.setViewVisibility(R.id.tm_empty_icon, View.GONE)
          views.setTextViewTextSize(
            R.id.tm_empty_text,
            TypedValue.COMPLEX_UNIT_SP,
            EMPTY_LARGE_SP,
          )
          views.setInt(R.id.tm_empty_text, "setMaxLines", largeLines)
        } else {
          bindXiaoShi(
            context,
            views,
            R.id.tm_empty_icon,
            face = false,
            xiaoShiLook,
            xiaoShiLook?.let { WidgetXiaoShiLine.fullDrawable(it, false) }
              ?: R.drawable.tm_widget_xiaoshi,
            state.xiaoshiOutfit,
            56,
          )
          // fitEmpty gets the height left after the header and its 4 dp gap, and a 56 dp icon
          // budget.
          fitEmpty(
            context,
            views,
            emptyText,
            textWidth,
            contentHeight - headerHeight - 4,
            56,
          )
        }
      } else {
        // The other empty states hide the list (wide) or the whole content block (narrow) so the
        // empty view takes their place.
        views.setViewVisibility(
          if (wide) R.id.tm_list else R.id.tm_content,
          View.GONE,
        )
        if (xiaoShiLook != null) {
          bindXiaoShi(
            context,
            views,
            R.id.tm_empty_icon,
            face = false,
            xiaoShiLook,
            WidgetXiaoShiLine.fullDrawable(xiaoShiLook, summary.allDone),
            state.xiaoshiOutfit,
            56,
          )
        } else {
          // Without a look, the wide layout shows the done drawable when everything is complete;
          // the narrow layout always shows the default drawable.
          XiaoShiWidgetArt.set(
            context,
            views,
            R.id.tm_empty_icon,
            if (wide && summary.allDone) R.drawable.tm_widget_done
            else R.drawable.tm_widget_xiaoshi,
            state.xiaoshiOutfit,
            56,
          )
        }
        // With no rows the check column is free, so its 48 dp is added back to the text width; the
        // icon budget is 28 dp for wide against 56 dp for narrow.
        fitEmpty(
          context,
          views,
          emptyText,
          widthLayout.titleWidth + if (widthLayout.showCheck) 48 else 0,
          contentHeight,
          if (wide) 28 else 56,
        )
      }
      return views
    }
    // From here on there is at least one pending task, so the list is shown and the empty view
    // hidden.
    views.setViewVisibility(if (wide) R.id.tm_list else R.id.tm_content, View.VISIBLE)
    views.setViewVisibility(R.id.tm_empty, View.GONE)

    // px converts dp to rounded pixels, so every measure in this branch is in pixels, matching
    // verticalPadding and the measured text heights.
    fun px(dp: Int) = todayPixels(dp.toFloat(), density)
    // Row fitting works in pixels from the launcher-reported height.
    val heightPx = todayPixels(reportedHeightDp, density)
    val contentHeight = heightPx - verticalPadding * 2
    // Weekday line height in pixels, at least the 22 dp header icon.
    val weekdayHeight = maxOf(px(HEADER_ICON_DP), todayTextHeightPx(context, HEADER_TITLE_SP, weekdayText))
    val countHeight = maxOf(
      todayTextHeightPx(
        context,
        if (wide) 28f else 30f,
        summary.pending.size.toString(),
        includePad = false,
      ),
      todayTextHeightPx(context, COUNT_LABEL_SP, labels["remaining"]),
    )
    // The wide summary column stacks weekday, count and gaps of 2 dp and 5 dp; the count group
    // shows only when that stack fits and widthLayout kept the summary column.
    val summaryTextHeight = weekdayHeight + countHeight + px(2) + px(5)
    val hasWideCount =
      wide && widthLayout.showSummary && summaryTextHeight <= contentHeight
    if (wide) {
      // The 38 dp mascot needs its own height below the summary stack as well.
      views.setViewVisibility(
        R.id.tm_mascot,
        if (summaryTextHeight + px(38) <= contentHeight) View.VISIBLE else View.GONE,
      )
      views.setViewVisibility(
        R.id.tm_count_group,
        if (hasWideCount) View.VISIBLE else View.GONE,
      )
    }

    // Time text is computed for at most MAX_ROWS tasks, keyed by task id, and stays empty unless
    // the dated layout is active. layout.rows never exceeds MAX_ROWS or the pending count, so
    // every task drawn below has an entry and getValue does not throw.
    val visible = summary.pending.take(MAX_ROWS)
    val timeTexts = visible.associate { task ->
      task.id to if (showDate) taskTimeText(context, state.locale, task, now) else ""
    }
    // 48 dp serves both as the check column width and as the minimum row height.
    val checkGutterHeight = px(48)
    // Pill height is the bold 13 sp count text without font padding, 3 dp above and below, and a 2
    // dp (wide) or 4 dp (narrow) margin.
    val morePillHeight = todayTextHeightPx(
      context,
      13f,
      moreCountText(summary.pending.size, state.locale),
      includePad = false,
      style = android.graphics.Typeface.BOLD,
    ) + px(3) * 2 + px(if (wide) 2 else MORE_PILL_MARGIN_DP)
    // pending is non-empty here, so maxOf over visible always has an element; timeHeight is 0 when
    // no row has a time.
    val layout = todayLayout(
      height = heightPx,
      padding = verticalPadding,
      wide = wide,
      pendingCount = summary.pending.size,
      titleHeight = visible.maxOf {
        todayTextHeightPx(context, 14f, it.title)
      },
      timeHeight = timeTexts.values
        .filter { it.isNotEmpty() }
        .maxOfOrNull { todayTextHeightPx(context, ROW_TIME_SP, it) } ?: 0,
      weekdayHeight = weekdayHeight,
      countHeight = countHeight,
      footerHeight = morePillHeight,
      wideCountVisible = hasWideCount,
      minimumRowHeight = checkGutterHeight,
      mascotRingHeight = px(MASCOT_RING_DP),
      narrowHeaderBottom = px(4),
    )
    // A compact layout drops the narrow header to leave all height to the rows.
    if (!wide) {
      views.setViewVisibility(
        R.id.tm_header,
        if (layout.compact) View.GONE else View.VISIBLE,
      )
    }
    // The pending tasks scroll in the list, which TodayTasksWidgetService fills with rows drawn by
    // scrollableTaskRow (and an "N more" row past the cap); the layout's row height and title lines
    // and the check column's indent go with it. Row taps reach TodayTaskRowActionActivity.
    val config = TodayTasksScrollableList.ListConfig(
      compact = layout.compact,
      large = showDate,
      showCheck = widthLayout.showCheck,
      titleWidth = widthLayout.titleWidth,
      titleLines = layout.titleLines,
      rowHeightPx = layout.rowHeight,
      titleInsetPx = if (widthLayout.showCheck) checkGutterHeight else 0,
    )
    views.setRemoteAdapter(R.id.tm_rows_list, TodayTasksScrollableList.serviceIntent(context, appWidgetId, config))
    views.setPendingIntentTemplate(R.id.tm_rows_list, rowActionTemplate(context, appWidgetId))
    return views
  }

  /**
   * The list rows' click template; each row's fill-in extras name its action. Mutable, so the
   * fill-ins can be merged in.
   */
  private fun rowActionTemplate(context: Context, appWidgetId: Int): PendingIntent =
    PendingIntent.getActivity(
      context,
      appWidgetId,
      Intent(context, TodayTaskRowActionActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

  /** Binds a Xiao Shi look, or the fallback drawable when there is no look. */
  private fun bindXiaoShi(
    context: Context,
    views: RemoteViews,
    viewId: Int,
    face: Boolean,
    look: String?,
    fallback: Int,
    outfit: XiaoShiOutfit,
    sizeDp: Int,
  ) {
    // The outfit and size go through unchanged on both paths; setLook also receives the fallback
    // and whether the face variant is wanted.
    if (look == null) {
      XiaoShiWidgetArt.set(context, views, viewId, fallback, outfit, sizeDp)
      return
    }
    XiaoShiWidgetArt.setLook(
      context, views, viewId, look, face, fallback, outfit, sizeDp,
    )
  }

  /**
   * All widths in dp; titleWidth is what a row title may use after the summary column, the gutter
   * and, when shown, the 48 dp check column are taken out.
   */
  internal data class TodayWidthLayout(
    val showSummary: Boolean,
    val showCheck: Boolean,
    val titleWidth: Int,
  )

  /**
   * Example: width 320, padding 16, wide, minimum 40 gives content 288 and floor 48; 288 − 104 −
   * 62 = 122 ≥ 48 keeps the summary; title 288 − 104 − 14 = 170; 170 − 48 = 122 ≥ 48 shows the
   * check and leaves 122. Narrow at width 110: title 86, 86 − 48 < 48, so no check.
   */
  internal fun todayWidthLayout(
    width: Int,
    padding: Int,
    wide: Boolean,
    minimumTitleWidth: Int,
  ): TodayWidthLayout {
    val contentWidth = (width - padding * 2).coerceAtLeast(0)
    val titleFloor = maxOf(48, minimumTitleWidth)
    /**
     * The 104 dp summary column is kept only when the title still has its floor after it plus 62
     * dp more.
     */
    val showSummary = wide && contentWidth - TODAY_SUMMARY_DP - 62 >= titleFloor
    val summaryWidth = if (showSummary) TODAY_SUMMARY_DP else 0
    val gutter = if (wide) 14 else 0
    val titleWidth = (contentWidth - summaryWidth - gutter).coerceAtLeast(0)
    return TodayWidthLayout(
      showSummary = showSummary,
      showCheck = titleWidth - 48 >= titleFloor,
      titleWidth = titleWidth - if (titleWidth - 48 >= titleFloor) 48 else 0,
    )
  }

  /**
   * Heights are in pixels when built by renderToday. compact means the header is dropped and rows
   * may take two title lines; rows is the number to draw and showMore whether the +N pill appears.
   */
  internal data class TodayLayout(
    val compact: Boolean,
    val titleLines: Int,
    val rowHeight: Int,
    val rows: Int,
    val showMore: Boolean,
  ) {
    /**
     * The form XiaoShiWidget builds: rows with or without their time, a minimum row height in
     * dp and a row cap, never a +N pill. Whether a row has a check is taskRow's showChecks. It is
     * called with named arguments; titleLines leads so its signature differs from the primary one.
     */
    constructor(titleLines: Int, showDuration: Boolean, rowMinHeightDp: Int, maxRows: Int, showChecks: Boolean) :
      this(!showDuration, titleLines, rowMinHeightDp, maxRows, showMore = false)
  }

  /**
   * Rounds to the nearest pixel with halves going up: 22 dp at density 2.75 is 60.5, which becomes
   * 61.
   */
  internal fun todayPixels(dp: Float, density: Float): Int = (dp * density).roundToInt()

  /**
   * All inputs share one unit, pixels in renderToday. Example, narrow: height 400, padding 20,
   * content 360; header is max(88, 50 + 80) + 8 = 138; row max(96, 40, 30) = 96; not compact;
   * remaining 222 fits 2 rows of 5 pending; 222 − 192 = 30 is under a 40 px pill, so no pill and 2
   * rows.
   */
  internal fun todayLayout(
    height: Int,
    padding: Int,
    wide: Boolean,
    pendingCount: Int,
    titleHeight: Int,
    timeHeight: Int,
    weekdayHeight: Int,
    countHeight: Int,
    /** Height of the “+N” more pill. */
    footerHeight: Int = timeHeight,
    wideCountVisible: Boolean = false,
    minimumRowHeight: Int = MIN_ROW_HEIGHT_DP,
    mascotRingHeight: Int = MASCOT_RING_DP,
    narrowHeaderBottom: Int = 4,
  ): TodayLayout {
    val contentHeight = (height - padding * 2).coerceAtLeast(0)
    /**
     * The wide layout puts its summary beside the rows, so it takes no height; the narrow one
     * stacks the ring or the weekday and count above them.
     */
    val summaryHeight = if (wide) 0 else maxOf(mascotRingHeight, weekdayHeight + countHeight)
    val desiredRowHeight = maxOf(minimumRowHeight, titleHeight, timeHeight)
    val header = summaryHeight + if (wide) 0 else narrowHeaderBottom
    /**
     * Compact when the header plus one full row does not fit; the header is then not subtracted
     * from the height.
     */
    val compact = contentHeight < header + desiredRowHeight
    val remainingHeight = (contentHeight - if (compact) 0 else header).coerceAtLeast(0)
    /**
     * Two title lines are allowed only in compact rows, and only when two title heights fit in
     * what remains.
     */
    val titleLines = if (compact && titleHeight * 2 <= remainingHeight) 2 else 1
    val rowHeight = if (compact) {
      maxOf(minimumRowHeight, titleHeight * titleLines)
    } else {
      desiredRowHeight
    }
    /**
     * Rows that fit in the full remaining height, capped by MAX_ROWS and by the pending count.
     */
    val fittingRows = (remainingHeight / rowHeight).coerceAtMost(MAX_ROWS)
      .coerceAtMost(pendingCount)
    /**
     * Rows that still fit once the pill's height is reserved; this is not capped by the pending
     * count.
     */
    val rowsAboveFooter =
      ((remainingHeight - footerHeight).coerceAtLeast(0) / rowHeight).coerceAtMost(MAX_ROWS)
    // With a stable footer the pill only uses space left below the fitted rows;
    // otherwise showing it costs the rows it covers.
    val stableFooter = (!wide && !compact) || (wide && wideCountVisible)
    /**
     * Example without a stable footer: 360 px left, 96 px rows, 40 px pill, 8 pending: 3 rows fit,
     * (360 − 40) / 96 = 3 stay above the pill, so the pill shows with 3 rows; at 300 px only 2
     * rows remain above a 40 px pill.
     */
    val showMore = if (stableFooter) {
      pendingCount > fittingRows && remainingHeight - fittingRows * rowHeight >= footerHeight
    } else {
      pendingCount > fittingRows && rowsAboveFooter >= 1
    }
    val rows = if (showMore && !stableFooter) {
      minOf(fittingRows, rowsAboveFooter)
    } else {
      fittingRows
    }
    return TodayLayout(compact, titleLines, rowHeight, rows, showMore)
  }

  /**
   * The title gets 10% headroom plus an 8 dp gap before the time. Example: title 100, time 40,
   * available 160 gives 110 + 8 + 40 = 158, which fits.
   */
  internal fun rowTimeFits(
    titleWidth: Int,
    timeWidth: Int,
    available: Int,
  ): Boolean = titleWidth * 110 / 100 + 8 + timeWidth <= available

  /** Shows the header icon only when the measured title, with 20% headroom, leaves room for it. */
  internal fun fitHeaderIcon(
    context: Context,
    views: RemoteViews,
    title: String,
    available: Int,
  ) {
    val show = headerShowsIcon(
      titleWidth = textWidthDp(context, title, HEADER_TITLE_SP) * 120 / 100,
      available = available,
    )
    views.setViewVisibility(R.id.tm_header_icon, if (show) View.VISIBLE else View.GONE)
  }

  /**
   * Locale digits and grouping, so 1234 reads +1,234 in an English locale.
   */
  internal fun moreCountText(count: Int, locale: Locale): String =
    "+${NumberFormat.getIntegerInstance(locale).format(count)}"

  /**
   * Text height at 13 sp plus 6 dp, that is 3 dp above and 3 dp below.
   */
  internal fun morePillHeightDp(
    context: Context,
    count: Int,
    locale: Locale,
  ): Int = textHeightDp(context, 13f, moreCountText(count, locale)) + MORE_PILL_PADDING_DP

  /**
   * Text width with 10% headroom plus 16 dp of horizontal padding.
   */
  internal fun morePillWidthDp(
    context: Context,
    count: Int,
    locale: Locale,
  ): Int =
    textWidthDp(context, moreCountText(count, locale), 13f) * 110 / 100 + 16

  /**
   * The visible text is the short +N form, while the caller supplies the spoken description so it
   * can be a full sentence.
   */
  internal fun bindMorePill(
    views: RemoteViews,
    viewId: Int,
    count: Int,
    locale: Locale,
    spoken: String,
  ) {
    views.setTextViewText(viewId, moreCountText(count, locale))
    views.setContentDescription(viewId, spoken)
  }

  /** Measured single-line text height in dp, rounded up. */
  internal fun textHeightDp(
    context: Context,
    sp: Float,
    text: String = "漢Ag",
  ): Int =
    ceil(
      measuredTextHeightPx(
        textPaint(context, sp),
        text,
        includePad = true,
      ) / context.resources.displayMetrics.density,
    ).toInt()

  /**
   * Pixel measure for the Today list; unlike textHeightDp it rounds the text size to whole pixels
   * and can apply a bold style and the system font weight adjustment, so the measured height
   * follows those settings.
   */
  private fun todayTextHeightPx(
    context: Context,
    sp: Float,
    text: String,
    includePad: Boolean = true,
    style: Int = android.graphics.Typeface.NORMAL,
  ): Int {
    val paint = textPaint(context, sp).apply {
      // Whole-pixel text size, at least 1 px.
      textSize = textSize.roundToInt().coerceAtLeast(1).toFloat()
      if (style != android.graphics.Typeface.NORMAL) {
        typeface =
          android.graphics.Typeface.create("sans-serif-medium", style)
      }
      // Apply the system font weight adjustment to the measured typeface.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val axisAdjust = context.resources.configuration.fontWeightAdjustment
        // Zero means no adjustment and Int.MAX_VALUE is the platform's undefined value; both leave
        // the typeface alone, and the adjusted weight is clamped to 1..1000.
        if (axisAdjust != 0 && axisAdjust != Int.MAX_VALUE) {
          typeface?.let { base ->
            typeface = android.graphics.Typeface.create(
              base,
              (base.weight + axisAdjust).coerceIn(1, 1000),
              base.isItalic,
            )
          }
        }
      }
    }
    return measuredTextHeightPx(paint, text, includePad)
  }

  private fun measuredTextHeightPx(
    paint: TextPaint,
    text: String,
    includePad: Boolean,
  ): Int {
    // Blank text is measured with a sample; line breaks are flattened to one line.
    val sample = (if (text.isBlank()) "漢Ag" else text)
      .replace('\n', ' ')
      .replace('\r', ' ')
    // Layout width is the measured advance plus two text sizes of slack, at least 1 px, so the
    // sample stays on one line and the height is a single line's.
    val builder = StaticLayout.Builder.obtain(
      sample,
      0,
      sample.length,
      paint,
      maxOf(1, ceil(paint.measureText(sample) + paint.textSize * 2).toInt()),
    ).setIncludePad(includePad)
    // Lets glyphs from fallback fonts raise the line height on API 28 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setUseLineSpacingFromFallbacks(true)
    }
    return builder.build().height
  }

  /**
   * Width of two ideographs and an ellipsis at 14 sp, used as the smallest title width worth
   * keeping.
   */
  private fun minimumTitleWidthDp(context: Context): Int =
    textWidthDp(context, "漢漢…", 14f)

  /** Widget padding in dp, rounded up. */
  internal fun widgetPaddingDp(context: Context): Int =
    ceil(
      context.resources.getDimension(R.dimen.tm_widget_padding) /
        context.resources.displayMetrics.density,
    ).toInt()

  /**
   * Converting sp through the display metrics follows the user's font size setting; every measure
   * in this object shares this medium sans-serif face.
   */
  private fun textPaint(context: Context, sp: Float): TextPaint = TextPaint(
    Paint.ANTI_ALIAS_FLAG,
  ).apply {
    textSize = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP,
      sp,
      context.resources.displayMetrics,
    )
    typeface = android.graphics.Typeface.create(
      "sans-serif-medium",
      android.graphics.Typeface.NORMAL,
    )
  }

  /**
   * Single-line advance width with no wrapping, rounded up to whole dp.
   */
  internal fun textWidthDp(context: Context, text: String, sp: Float): Int =
    ceil(
      textPaint(context, sp).measureText(text) /
        context.resources.displayMetrics.density,
    ).toInt()

  /** Measured wrapped-line count for long-form empty and calendar copy. */
  internal fun textLines(
    context: Context,
    text: String,
    sp: Float,
    width: Int,
  ): Int {
    // The dp width is converted to pixels by truncation, at least 1 px, and the result is never
    // below one line.
    val layoutWidth = maxOf(1, (width * context.resources.displayMetrics.density).toInt())
    val builder =
      StaticLayout.Builder.obtain(text, 0, text.length, textPaint(context, sp), layoutWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setUseLineSpacingFromFallbacks(true)
    }
    return builder.build().lineCount.coerceAtLeast(1)
  }

  internal data class EmptyLayout(
    val showIcon: Boolean,
    val textLines: Int,
  )

  /** Drops the icon before the empty copy loses lines, showing up to three lines. */
  internal fun emptyLayout(
    height: Int,
    textHeight: Int,
    neededLines: Int,
    iconHeight: Int,
  ): EmptyLayout {
    /**
     * Example: height 100, text 20, 4 lines needed, icon 56: lines capped at 3; 60 + 62 > 100
     * hides the icon; (100 − 6) / 20 = 4 keeps 3 lines. With 1 line needed, 20 + 62 ≤ 100 keeps
     * the icon.
     */
    val textLines = minOf(3, neededLines.coerceAtLeast(1))
    val iconBottom = iconHeight + 6
    val showIcon = textLines * textHeight + iconBottom <= height
    val availableHeight =
      (height - if (showIcon) iconBottom else 6).coerceAtLeast(0)
    return EmptyLayout(
      showIcon = showIcon,
      textLines = minOf(
        textLines,
        (availableHeight / maxOf(1, textHeight)).coerceAtLeast(1),
      ),
    )
  }

  /**
   * Measures at 14 sp against the given width and applies the result to tm_empty_icon and
   * tm_empty_text.
   */
  private fun fitEmpty(
    context: Context,
    views: RemoteViews,
    text: String,
    width: Int,
    height: Int,
    iconHeight: Int,
  ) {
    val layout = emptyLayout(
      height,
      textHeightDp(context, 14f, text),
      textLines(context, text, 14f, width),
      iconHeight,
    )
    views.setViewVisibility(
      R.id.tm_empty_icon,
      if (layout.showIcon) View.VISIBLE else View.GONE,
    )
    views.setInt(R.id.tm_empty_text, "setMaxLines", layout.textLines)
  }

  /**
   * When rowHeightPx is omitted, layout.rowHeight is taken as dp and converted; renderToday passes
   * its pixel row height directly.
   */
  internal fun taskRow(
    context: Context,
    state: WidgetState,
    task: WidgetTask,
    now: Long,
    layout: TodayLayout,
    showChecks: Boolean,
    timeText: String,
    rowHeightPx: Int =
      ceil(layout.rowHeight * context.resources.displayMetrics.density).toInt(),
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_task_row)
    // The visible title may carry category styling, while the spoken description is always the
    // plain title.
    views.setTextViewText(R.id.tm_row_title, categoryTitle(state, task, showChecks))
    views.setContentDescription(R.id.tm_row_title, task.title)
    views.setInt(R.id.tm_row_title, "setMaxLines", layout.titleLines)
    // Minimum height, so rows grow when their content is taller.
    views.setInt(R.id.tm_row_root, "setMinimumHeight", rowHeightPx)
    bindTime(
      context,
      views,
      state.locale,
      task,
      now,
      show = !layout.compact,
      timeText,
    )
    // The check is drawn only when widthLayout left room for it, and bindCheck also hides it for
    // signed-out users.
    bindCheck(context, views, state, task, show = showChecks)
    views.setOnClickPendingIntent(R.id.tm_row_body, openTask(context, task.id))
    return views
  }

  /**
   * When a signed-in row shows its check ring, the ring carries the category colour, so the plain
   * title is used; otherwise the title comes styled from WidgetCategoryColors.
   */
  internal fun categoryTitle(
    state: WidgetState,
    task: WidgetTask,
    checkShown: Boolean,
  ): CharSequence =
    if (checkShown && state.signedIn) {
      task.title
    } else {
      WidgetCategoryColors.title(state.categoryColors, task.category, task.title)
    }

  internal fun bindCheck(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    task: WidgetTask,
    show: Boolean = true,
  ) {
    // Signed out or no room: the check is hidden and gets no tap action.
    if (!state.signedIn || !show) {
      views.setViewVisibility(R.id.tm_row_check, View.GONE)
      return
    }

    views.setViewVisibility(R.id.tm_row_check, View.VISIBLE)
    val categoryColor = WidgetCategoryColors.colorFor(state.categoryColors, task.category)
    views.setImageViewResource(
      R.id.tm_row_check,
      if (categoryColor != null) {
        R.drawable.tm_widget_check_ring_category
      } else {
        R.drawable.tm_widget_check_ring
      },
    )
    // A transparent filter on the plain ring replaces any category tint.
    if (categoryColor != null) {
      views.setInt(R.id.tm_row_check, "setColorFilter", categoryColor)
    } else {
      views.setInt(R.id.tm_row_check, "setColorFilter", Color.TRANSPARENT)
    }
    // Tapping the ring sends the completion broadcast for this owner and task instead of opening
    // the app.
    views.setOnClickPendingIntent(
      R.id.tm_row_check,
      completeTask(context, state.ownerId, task.id),
    )
    views.setContentDescription(
      R.id.tm_row_check,
      state.labels.format("complete", "title" to task.title),
    )
  }

  /**
   * A null displayText computes the time here, while an empty string keeps it hidden; renderToday
   * relies on the empty string to hide times that do not fit.
   */
  private fun bindTime(
    context: Context,
    views: RemoteViews,
    locale: Locale,
    task: WidgetTask,
    now: Long,
    show: Boolean,
    displayText: String? = null,
  ) {
    val end = WidgetSchedule.end(task)
    val timeText =
      if (show) displayText ?: taskTimeText(context, locale, task, now) else ""
    // Overdue compares the end against now; both time views get the same text, and the visibility
    // picks which one appears.
    val overdue = end != null && end < now
    views.setViewVisibility(
      R.id.tm_row_time,
      if (timeText.isNotEmpty() && !overdue) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_row_time_overdue,
      if (timeText.isNotEmpty() && overdue) View.VISIBLE else View.GONE,
    )
    views.setTextViewText(R.id.tm_row_time, timeText)
    views.setTextViewText(R.id.tm_row_time_overdue, timeText)
  }

  /**
   * Start and end joined with an en dash, a single time when both are equal, and an empty string
   * when the task has neither.
   */
  internal fun taskTimeText(
    context: Context,
    locale: Locale,
    task: WidgetTask,
    now: Long,
  ): String = listOfNotNull(WidgetSchedule.start(task), WidgetSchedule.end(task))
    .distinct()
    .joinToString(" – ") { formatTime(context, locale, it, now) }

  /**
   * Shows the single task chosen by WidgetSchedule.next, or an empty state; padding and line
   * counts come from nextLayout.
   */
  private fun renderNext(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_next)
    val labels = state.labels
    val summary = WidgetSchedule.today(state.tasks, now)
    val task = WidgetSchedule.next(summary, now)
    val timeText = task?.let { taskTimeText(context, state.locale, it, now) }.orEmpty()
    val paddingDp = widgetPaddingDp(context)
    // Title height is measured on the task title or, with no task, the signed-out label; metadata
    // height is the taller of the label and the time at 12 sp.
    val layout = nextLayout(
      width,
      height,
      paddingDp,
      textHeightDp(context, 15f, task?.title ?: labels["signedOut"]),
      maxOf(textHeightDp(context, 12f, labels["nextTask"]), textHeightDp(context, 12f, timeText)),
      textWidthDp(context, "漢漢…", 15f),
    )
    val density = context.resources.displayMetrics.density
    // Vertical padding shrinks towards zero on short widgets, while horizontal padding stays at
    // the widget padding.
    views.setViewPadding(
      android.R.id.background,
      ceil(paddingDp * density).toInt(),
      ceil(layout.verticalPadding * density).toInt(),
      ceil(paddingDp * density).toInt(),
      ceil(layout.verticalPadding * density).toInt(),
    )

    views.setOnClickPendingIntent(android.R.id.background, openApp(context))
    if (task == null) {
      views.setViewVisibility(R.id.tm_content, View.GONE)
      views.setViewVisibility(R.id.tm_empty, View.VISIBLE)
      // Same precedence as Today without the line from state.xiaoshi: signed out, then allDone,
      // then empty.
      val emptyText = when {
        !state.signedIn -> labels["signedOut"]
        summary.allDone -> labels["allDone"]
        else -> labels["empty"]
      }
      views.setTextViewText(R.id.tm_empty_text, emptyText)
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_empty_icon,
        if (summary.allDone) R.drawable.tm_widget_done else R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        34,
      )
      val emptyContentHeight = height - layout.verticalPadding * 2
      val contentWidth = width - paddingDp * 2
      // The 34 dp icon needs that much height, and the width must still leave 44 dp for it plus
      // the minimum title width.
      val showIcon =
        emptyContentHeight >= 34 && contentWidth - 44 >= minimumTitleWidthDp(context)
      views.setViewVisibility(R.id.tm_empty_icon, if (showIcon) View.VISIBLE else View.GONE)
      val rtl = context.resources.configuration.layoutDirection ==
        View.LAYOUT_DIRECTION_RTL
      // A 10 dp gap between icon and text, put on the right side in RTL because setViewPadding is
      // not start and end aware.
      val iconLead = if (showIcon) ceil(10 * density).toInt() else 0
      views.setViewPadding(
        R.id.tm_empty_text,
        if (rtl) 0 else iconLead,
        0,
        if (rtl) iconLead else 0,
        0,
      )
      // Up to three lines of 14 sp text in the content height, never fewer than one.
      views.setInt(
        R.id.tm_empty_text,
        "setMaxLines",
        (emptyContentHeight / textHeightDp(context, 14f, emptyText)).coerceIn(1, 3),
      )
      views.setContentDescription(android.R.id.background, emptyText)
      return views
    }

    views.setViewVisibility(R.id.tm_content, View.VISIBLE)
    views.setViewVisibility(R.id.tm_empty, View.GONE)
    views.setContentDescription(
      android.R.id.background,
      "${labels["nextTask"]}: ${task.title}",
    )
    views.setTextViewText(R.id.tm_next_label, labels["nextTask"])
    views.setTextViewText(R.id.tm_row_title, categoryTitle(state, task, layout.showCheck))
    views.setContentDescription(R.id.tm_row_title, task.title)
    views.setInt(R.id.tm_row_title, "setMaxLines", layout.titleLines)
    views.setViewVisibility(
      R.id.tm_next_metadata,
      if (layout.showMetadata) View.VISIBLE else View.GONE,
    )
    // The label is hidden when label, a 6 dp gap and the time do not fit the body width together,
    // so the time keeps its place.
    views.setViewVisibility(
      R.id.tm_next_label,
      if (
        timeText.isEmpty() ||
        textWidthDp(context, labels["nextTask"], 12f) +
          6 + textWidthDp(context, timeText, 12f) <= layout.bodyWidth
      ) {
        View.VISIBLE
      } else {
        View.GONE
      },
    )
    // Time is shown only when nextLayout left height for the metadata line.
    bindTime(
      context,
      views,
      state.locale,
      task,
      now,
      show = layout.showMetadata,
      timeText,
    )
    bindCheck(context, views, state, task, layout.showCheck)
    // Spoken text is the title and time joined with a comma, skipping an empty time.
    views.setContentDescription(
      R.id.tm_row_body,
      listOf(task.title, timeText).filter { it.isNotEmpty() }.joinToString(", "),
    )
    views.setOnClickPendingIntent(R.id.tm_row_body, openTask(context, task.id))
    return views
  }

  internal data class NextLayout(
    val verticalPadding: Int,
    val showCheck: Boolean,
    val showMetadata: Boolean,
    val titleLines: Int,
    val bodyWidth: Int,
  )

  /**
   * Example: height 40, title 20, metadata 16, width 180, padding 12: vertical padding min(8, 10)
   * = 8, content 24 × 156; no check (height under 48); 20 + 16 + 1 > 24 hides metadata; 24 / 20 =
   * 1 title line; body width 156.
   */
  internal fun nextLayout(
    width: Int,
    height: Int,
    padding: Int,
    titleHeight: Int,
    metadataHeight: Int,
    minimumTitleWidth: Int,
  ): NextLayout {
    val verticalPadding = minOf(8, (height - titleHeight).coerceAtLeast(0) / 2)
    val contentHeight = (height - verticalPadding * 2).coerceAtLeast(0)
    val contentWidth = (width - padding * 2).coerceAtLeast(0)
    return NextLayout(
      verticalPadding = verticalPadding,
      showCheck = contentHeight >= 48 && contentWidth - 48 >= maxOf(48, minimumTitleWidth),
      showMetadata = titleHeight + metadataHeight + 1 <= contentHeight,
      titleLines = ((contentHeight - if (titleHeight + metadataHeight + 1 <= contentHeight)
        metadataHeight + 1 else 0) / maxOf(1, titleHeight)).coerceIn(1, 3),
      bodyWidth = contentWidth - if (contentHeight >= 48 && contentWidth - 48 >=
        maxOf(48, minimumTitleWidth)) 48 else 0,
    )
  }

  /**
   * Draws a progress ring in one of two sizes with a caption, an in-progress fraction, or a done
   * caption, picked by signed-in state and counts.
   */
  private fun renderProgress(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_progress)
    val labels = state.labels
    val summary = WidgetSchedule.today(state.tasks, now)
    // Clamped to 0..100, and 0 when there are no tasks.
    val percent = if (summary.total > 0) {
      (summary.completed * 100 / summary.total).coerceIn(0, 100)
    } else {
      0
    }

    // Both rings and both mascots get values, and progressLayout then decides which group is
    // visible.
    views.setProgressBar(R.id.tm_ring, 100, percent, false)
    views.setProgressBar(R.id.tm_ring_compact, 100, percent, false)
    XiaoShiWidgetArt.set(
      context,
      views,
      R.id.tm_progress_mascot,
      R.drawable.tm_widget_xiaoshi,
      state.xiaoshiOutfit,
      46,
    )
    XiaoShiWidgetArt.set(
      context,
      views,
      R.id.tm_progress_mascot_compact,
      R.drawable.tm_widget_xiaoshi,
      state.xiaoshiOutfit,
      26,
    )
    // Precedence: signed out, no tasks, all done, then the done-of-total text.
    val caption = when {
      !state.signedIn -> labels["signedOut"]
      summary.total == 0 -> labels["empty"]
      summary.allDone -> labels["allDone"]
      else -> labels.format(
        "progress",
        "done" to summary.completed,
        "total" to summary.total,
      )
    }
    // The fraction appears only while some but not all tasks are done; the other states use the
    // caption.
    val fraction = if (state.signedIn && summary.total > 0 && !summary.allDone) {
      progressFraction(summary.completed, summary.total, state.locale)
    } else {
      null
    }
    // The fraction is sized as one 20 sp line; the caption at 12 sp is wrapped to the width less
    // the same 24 dp that progressLayout removes.
    val layout = fraction?.let {
      progressLayout(
        width,
        height,
        textHeightDp(context, PROGRESS_FRACTION_SP, it),
        1,
      )
    } ?: progressLayout(
      width,
      height,
      textHeightDp(context, 12f, caption),
      textLines(context, caption, 12f, width - 24),
    )
    // Ring size 84 selects the large group, 48 the compact one, and 0 hides both.
    views.setViewVisibility(
      R.id.tm_ring_large_group,
      if (layout.ringSize == 84) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_ring_compact_group,
      if (layout.ringSize == 48) View.VISIBLE else View.GONE,
    )
    views.setInt(R.id.tm_progress_caption, "setMaxLines", layout.captionLines)
    views.setInt(R.id.tm_progress_caption_done, "setMaxLines", layout.captionLines)
    // The done caption has its own view, shown only to signed-in users with everything complete.
    val done = state.signedIn && summary.allDone
    views.setViewVisibility(
      R.id.tm_progress_fraction,
      if (fraction != null) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_progress_caption,
      if (fraction == null && !done) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_progress_caption_done,
      if (done) View.VISIBLE else View.GONE,
    )
    views.setTextViewText(R.id.tm_progress_fraction, fraction.orEmpty())
    views.setTextViewText(R.id.tm_progress_caption, caption)
    views.setTextViewText(R.id.tm_progress_caption_done, caption)
    views.setContentDescription(
      android.R.id.background,
      "${labels["progressTitle"]}: $caption",
    )
    views.setOnClickPendingIntent(android.R.id.background, openApp(context))
    return views
  }

  internal data class ProgressLayout(
    val ringSize: Int,
    val captionLines: Int,
  )

  internal fun progressFraction(
    done: Int,
    total: Int,
    locale: Locale,
  ): String {
    val format = NumberFormat.getIntegerInstance(locale)
    return format.format(done) + " / " + format.format(total)
  }

  /**
   * Example: 110 × 110, one 27 dp line: content 86; 84 + 6 + 27 > 86 rejects the large ring; 48 +
   * 6 + 27 = 81 fits; gap 54; (86 − 54) / 27 = 1 line.
   */
  internal fun progressLayout(
    width: Int,
    height: Int,
    textHeight: Int,
    neededLines: Int,
  ): ProgressLayout {
    val contentHeight = (height - 24).coerceAtLeast(0)
    val contentWidth = (width - 24).coerceAtLeast(0)
    val lines = minOf(3, neededLines.coerceAtLeast(1))
    val captionHeight = lines * textHeight
    // Prefers the larger ring that fits in both width and height with its 6 dp gap and caption.
    val ringSize = listOf(84, 48).firstOrNull {
      it <= contentWidth && it + 6 + captionHeight <= contentHeight
    } ?: 0
    val gap = if (ringSize > 0) ringSize + 6 else 6
    // At least one caption line is kept even when the height is too small.
    val captionLines = minOf(
      lines,
      ((contentHeight - gap) / textHeight.coerceAtLeast(1)).coerceAtLeast(1),
    )
    return ProgressLayout(ringSize = ringSize, captionLines = captionLines)
  }

  /**
   * Builds side-by-side or stacked type and voice buttons with an optional header, all padding and
   * visibility coming from quickAddLayout.
   */
  private fun renderQuickAdd(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    val labels = state.labels
    val layout = quickAddLayout(
      width,
      height,
      maxOf(
        textHeightDp(context, 14f, labels["type"]),
        textHeightDp(context, 14f, labels["voice"]),
      ),
      maxOf(textWidthDp(context, labels["type"], 14f), textWidthDp(context, labels["voice"], 14f)),
      textHeightDp(context, 15f, labels["addPrompt"]),
      textWidthDp(context, "漢漢…", 15f),
    )
    // The stacked layout is a separate resource, so the choice must come before any binding.
    val views = RemoteViews(
      context.packageName,
      if (layout.stacked) {
        R.layout.tm_widget_quick_add_stacked
      } else {
        R.layout.tm_widget_quick_add
      },
    )
    val density = context.resources.displayMetrics.density

    // Applies the horizontal padding on both sides and the layout's vertical padding, converted to
    // pixels and rounded up.
    fun padEdges(horizontal: Int) {
      views.setViewPadding(
        android.R.id.background,
        ceil(horizontal * density).toInt(),
        ceil(layout.verticalPadding * density).toInt(),
        ceil(horizontal * density).toInt(),
        ceil(layout.verticalPadding * density).toInt(),
      )
    }
    padEdges(layout.horizontalPadding)

    views.setTextViewText(R.id.tm_quick_title, labels["addPrompt"])
    views.setTextViewText(R.id.tm_quick_type_text, labels["type"])
    views.setTextViewText(R.id.tm_quick_voice_text, labels["voice"])
    views.setContentDescription(R.id.tm_quick_type, labels["type"])
    views.setContentDescription(R.id.tm_quick_voice, labels["voice"])
    views.setViewVisibility(
      R.id.tm_quick_header,
      if (layout.showHeader) View.VISIBLE else View.GONE,
    )
    views.setViewVisibility(
      R.id.tm_quick_mascot,
      if (layout.showMascot) View.VISIBLE else View.GONE,
    )
    if (layout.showMascot) {
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_quick_mascot,
        R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        44,
      )
    }
    views.setInt(R.id.tm_quick_title, "setMaxLines", layout.titleLines)
    val rtl = context.resources.configuration.layoutDirection ==
      View.LAYOUT_DIRECTION_RTL
    // A 10 dp gap after the header icon, put on the right side in RTL.
    val headerIconEnd =
      if (layout.showMascot) ceil(10 * density).toInt() else 0
    views.setViewPadding(
      R.id.tm_quick_header_text,
      if (rtl) 0 else headerIconEnd,
      0,
      if (rtl) headerIconEnd else 0,
      0,
    )
    // An 8 dp gap above the buttons only when the header is shown.
    views.setViewPadding(
      R.id.tm_quick_buttons,
      0,
      if (layout.showHeader) ceil(8 * density).toInt() else 0,
      0,
      0,
    )
    for (labelViewId in listOf(R.id.tm_quick_type_text, R.id.tm_quick_voice_text)) {
      views.setViewVisibility(
        labelViewId,
        if (layout.showLabels) View.VISIBLE else View.GONE,
      )
      // A 6 dp gap between a button icon and its label, only when icons are shown.
      val iconSpace = if (layout.showButtonIcons) ceil(6 * density).toInt() else 0
      views.setViewPadding(
        labelViewId,
        if (rtl) 0 else iconSpace,
        0,
        if (rtl) iconSpace else 0,
        0,
      )
    }
    for (buttonIconViewId in
      listOf(R.id.tm_quick_type_icon, R.id.tm_quick_voice_icon)) {
      views.setViewVisibility(
        buttonIconViewId,
        if (layout.showButtonIcons) View.VISIBLE else View.GONE,
      )
    }

    // Background, header and type button share one create intent.
    val createIntent = deepLink(context, CREATE_URL)
    views.setOnClickPendingIntent(android.R.id.background, createIntent)
    views.setOnClickPendingIntent(R.id.tm_quick_header, createIntent)
    views.setOnClickPendingIntent(R.id.tm_quick_type, createIntent)
    // The key derives from now in whole seconds, so the voice URL, and with it its request code,
    // changes with each render.
    views.setOnClickPendingIntent(
      R.id.tm_quick_voice,
      deepLink(context, "$CREATE_URL?autoTrigger=voice&autoTriggerKey=widget-${now / 1000}"),
    )
    return views
  }

  internal data class QuickAddLayout(
    val stacked: Boolean,
    /** Padding around the content, in dp. */
    val horizontalPadding: Int,
    val verticalPadding: Int,
    val showLabels: Boolean,
    val showButtonIcons: Boolean,
    val showHeader: Boolean,
    val showMascot: Boolean,
    val titleLines: Int,
  )

  /**
   * Example: 110 × 110, labels 20 high and 40 wide, title 20, minimum 40: buttons 48 high, labels
   * need 56; not stacked; padding 3 and 12; each button 48 wide, so labels hide and icons show;
   * header area 30 fits one title line; no room for the mascot.
   */
  internal fun quickAddLayout(
    width: Int,
    height: Int,
    labelHeight: Int,
    labelWidth: Int,
    titleHeight: Int,
    minimumTitleWidth: Int,
  ): QuickAddLayout {
    val buttonHeight = maxOf(48, labelHeight + 8)
    val buttonLabelWidth = labelWidth + 16
    // Buttons stack when they don't fit side by side but fit one above the other.
    val stacked = width - 24 < buttonLabelWidth * 2 + 8 && height - 24 >= buttonHeight * 2 + 8
    /**
     * Padding is at most 12 dp and shrinks so two side-by-side buttons keep at least 104 dp
     * between the edges.
     */
    val horizontalPadding =
      minOf(12, (if (stacked) width / 2 else (width - 104) / 2).coerceAtLeast(0))
    val buttonsHeight = if (stacked) buttonHeight * 2 + 8 else buttonHeight
    val verticalPadding = minOf(12, ((height - buttonsHeight) / 2).coerceAtLeast(0))
    val availableWidth = (width - horizontalPadding * 2).coerceAtLeast(0)
    val buttonWidth = if (stacked) {
      availableWidth
    } else {
      (availableWidth - 8).coerceAtLeast(0) / 2
    }
    /**
     * Labels need the label width plus 16 dp; icons are dropped only when labels show and the
     * button is narrower than the label plus 40 dp.
     */
    val showLabels = buttonWidth >= buttonLabelWidth
    val showButtonIcons = !showLabels || buttonWidth >= labelWidth + 40
    val contentHeight = (height - verticalPadding * 2 - buttonsHeight - 8)
      .coerceAtLeast(0)
    /**
     * The header needs one title line of height and the minimum title width; the mascot needs 44
     * dp of height and 54 dp more width.
     */
    val showHeader =
      contentHeight >= titleHeight && availableWidth >= minimumTitleWidth
    val showMascot =
      showHeader && contentHeight >= 44 && availableWidth - 54 >= minimumTitleWidth
    return QuickAddLayout(
      stacked = stacked,
      horizontalPadding = horizontalPadding,
      verticalPadding = verticalPadding,
      showLabels = showLabels,
      showButtonIcons = showButtonIcons,
      showHeader = showHeader,
      showMascot = showMascot,
      titleLines = if (showHeader && contentHeight >= titleHeight * 2) 2 else 1,
    )
  }

  internal data class CalendarLayout(
    val rowHeight: Int,
    val rows: Int,
    val showMore: Boolean,
  )

  /**
   * Narrow columns get 0.6 of a full share and each column loses 2 dp. Example: 300 dp with 2
   * narrow of 7: 6.2 shares of 48.39 dp, so full columns are 46 and narrow ones 27. An empty list
   * returns an empty list.
   */
  internal fun calendarColumnWidths(
    contentWidth: Int,
    narrow: List<Boolean>,
  ): List<Int> {
    val logicalWidth = narrow.sumOf { isNarrow ->
      (if (isNarrow) NARROW_DAY_WEIGHT else 1f).toDouble()
    }.toFloat().coerceAtLeast(1f)
    val base = contentWidth.coerceAtLeast(0) / logicalWidth
    return narrow.map { isNarrow ->
      ((base * if (isNarrow) NARROW_DAY_WEIGHT else 1f).toInt() - 2).coerceAtLeast(1)
    }
  }

  /**
   * Example: content 200 after heading and gaps, rows 48 painted as 52, 5 entries, pill 20: 3 rows
   * fit; (200 − 24) / 52 = 3 stay above the pill, so the pill shows with 3 rows. When no row fits,
   * the pill alone may show.
   */
  internal fun calendarLayout(
    height: Int,
    padding: Int,
    headingHeight: Int,
    dayHeadingHeight: Int,
    titleHeight: Int,
    timeHeight: Int,
    moreHeight: Int,
    pendingCount: Int,
  ): CalendarLayout {
    val contentHeight =
      (height - padding * 2 - headingHeight - 8 - dayHeadingHeight - 6)
        .coerceAtLeast(0)
    // A row fits two title lines and a time with 8 dp of padding, and is never under 48 dp; each
    // painted row adds 4 dp of spacing.
    val rowHeight = maxOf(48, titleHeight * 2 + timeHeight + 8)
    val paintedRowHeight = rowHeight + 4
    val rows = (contentHeight / paintedRowHeight).coerceAtMost(6)
    val footerRows =
      (contentHeight - moreHeight - 4).coerceAtLeast(0) / paintedRowHeight
    val showMore = pendingCount > rows &&
      contentHeight >= moreHeight + 4 &&
      (rows == 0 || footerRows >= 1)
    return CalendarLayout(
      rowHeight = rowHeight,
      rows = (if (showMore) footerRows else rows)
        .coerceAtMost(6)
        .coerceAtMost(pendingCount),
      showMore = showMore,
    )
  }

  /**
   * Draws seven day columns for the week containing now, each listing pending entries from the
   * snapshot, with a per-day +N pill and an empty message when nothing can be shown.
   */
  private fun renderWeekCalendar(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_week_calendar)
    val labels = state.calendarLabels
    val weekDates = WidgetCalendar.weekDates(now, state.calendarFirstWeekday)
    // Days are looked up by date key; if the snapshot holds a key twice, the later day wins.
    val daysByKey = state.calendarDays.orEmpty().associateBy(WidgetCalendarDay::dateKey)
    // Entries are shown only for signed-in users and only when the snapshot covers the whole week;
    // otherwise every day stays empty.
    val snapshotCoversWeek =
      state.signedIn && WidgetCalendar.coversWeek(state.calendarDays, weekDates)
    val pendingByDate = weekDates.associateWith { day ->
      if (snapshotCoversWeek) {
        WidgetCalendar.pending(daysByKey[WidgetCalendar.dateKey(day)]?.entries.orEmpty())
      } else {
        emptyList()
      }
    }

    val title = labels["title"]
    val dateRange =
      "${formatDate(state.locale, "MMMd", weekDates.first())} – ${formatDate(state.locale, "MMMd", weekDates.last())}"
    // The visible heading is the standalone month name, while the date range goes only into the
    // spoken descriptions.
    val monthTitle = formatDate(state.locale, "LLLL", now)
    val paddingDp = widgetPaddingDp(context)
    views.setTextViewText(R.id.tm_calendar_title, monthTitle)
    views.setContentDescription(R.id.tm_calendar_heading, "$monthTitle, $dateRange")
    views.setOnClickPendingIntent(android.R.id.background, deepLink(context, "welvovel://calendar"))
    views.setOnClickPendingIntent(R.id.tm_calendar_heading, deepLink(context, "welvovel://calendar"))
    views.setOnClickPendingIntent(R.id.tm_calendar_open, deepLink(context, "welvovel://calendar"))
    views.setContentDescription(R.id.tm_calendar_open, title)
    views.setOnClickPendingIntent(R.id.tm_calendar_add, deepLink(context, CREATE_URL))
    views.setContentDescription(R.id.tm_calendar_add, labels["addTask"])
    views.removeAllViews(R.id.tm_calendar_columns)

    val contentWidth = width - paddingDp * 2
    // Full column width as a float, used to decide whether a day number fits in a 0.6 column.
    val baseColumnWidth = contentWidth.coerceAtLeast(0) / 7f
    // Past days without entries shrink when their day number still fits.
    val narrowDates = weekDates.filter { day ->
      snapshotCoversWeek &&
        day < now &&
        !WidgetSchedule.sameDay(day, now) &&
        pendingByDate.getValue(day).isEmpty() &&
        textWidthDp(
          context,
          WidgetCalendar.dayNumber(day, state.locale),
          18f,
        ) + 2 <= (baseColumnWidth * NARROW_DAY_WEIGHT).toInt() - 2
    }.toSet()
    // The same narrow flags drive both the column widths and the narrow day layout chosen below.
    val columnWidths = calendarColumnWidths(contentWidth, weekDates.map(narrowDates::contains))

    // Heading height is at least 48 dp.
    val headingHeight = maxOf(
      48,
      textHeightDp(context, CALENDAR_MONTH_SP, monthTitle),
    )
    // Narrowest weekday form, measured once and reused for the labels.
    val weekdayLabels = weekDates.associateWith { day ->
      formatDate(state.locale, "EEEEE", day)
    }
    val weekdayHeight = weekdayLabels.values.maxOf { label ->
      textHeightDp(context, 11f, label)
    }
    val dayNumberHeight =
      weekdayHeight + textHeightDp(context, 18f, "28")
    // The tallest 11 sp title among the first MAX_ROWS entries of any day, or the default sample
    // when the week has none.
    val entryBandHeight = pendingByDate.values.flatMap { it.take(MAX_ROWS) }
      .maxOfOrNull { entry -> textHeightDp(context, 11f, entry.title) }
      ?: textHeightDp(context, 11f)
    // Time band fits two lines of the taller of the all-day label and a sample time.
    val timeHeight =
      maxOf(textHeightDp(context, 10f, labels["allDay"]), textHeightDp(context, 10f, "23:30")) * 2
    val density = context.resources.displayMetrics.density
    var hasVisibleDay = false
    for ((index, day) in weekDates.withIndex()) {
      val entries = pendingByDate.getValue(day)
      val columnWidth = columnWidths[index]
      // The pill text is measured for the whole day count, in at most two lines at the column
      // width.
      val moreText = labels.more(entries.size)
      val layout = calendarLayout(
        height,
        paddingDp,
        headingHeight,
        dayNumberHeight,
        entryBandHeight,
        timeHeight,
        textHeightDp(context, 11f, moreText) * minOf(
          2,
          textLines(context, moreText, 11f, columnWidth),
        ),
        entries.size,
      )
      // Any column showing a row or a pill counts as visible for the empty state below.
      if (layout.rows > 0 || layout.showMore) {
        hasVisibleDay = true
      }
      val columnView = RemoteViews(
        context.packageName,
        if (day in narrowDates) {
          R.layout.tm_widget_calendar_day_narrow
        } else {
          R.layout.tm_widget_calendar_day
        },
      )
      columnView.setTextViewText(
        R.id.tm_calendar_weekday,
        weekdayLabels.getValue(day),
      )
      // Today's number uses its own view, and the descriptions and taps go to whichever number
      // view is shown.
      val isToday = WidgetSchedule.sameDay(day, now)
      val selectedNumberId =
        if (isToday) R.id.tm_calendar_number_today else R.id.tm_calendar_number
      columnView.setViewVisibility(R.id.tm_calendar_number, if (isToday) View.GONE else View.VISIBLE)
      columnView.setViewVisibility(
        R.id.tm_calendar_number_today,
        if (isToday) View.VISIBLE else View.GONE,
      )
      columnView.setTextViewText(selectedNumberId, WidgetCalendar.dayNumber(day, state.locale))
      columnView.setContentDescription(
        selectedNumberId,
        formatDate(state.locale, "EEEEMMMMd", day),
      )
      columnView.setOnClickPendingIntent(
        selectedNumberId,
        deepLink(context, "welvovel://calendar"),
      )
      columnView.removeAllViews(R.id.tm_calendar_entries)
      for (entry in entries.take(layout.rows)) {
        val entryView = RemoteViews(context.packageName, R.layout.tm_widget_calendar_entry)
        val isDue = entry.kind == "due"
        // Timed entries show their start, or their end when due; untimed due entries show no time;
        // other untimed entries show the all-day label.
        val timeText = when {
          entry.hasTime -> formatDate(
            state.locale,
            if (DateFormat.is24HourFormat(context)) "Hm" else "hm",
            if (isDue) entry.end else entry.start,
          )
          isDue -> null
          else -> labels["allDay"]
        }
        // The fallback only applies to untimed due entries, leaving them with an empty string so
        // the time view is hidden.
        val displayTimeText = timeText ?: if (isDue) "" else labels["allDay"]
        // Due entries are read aloud with the due label before any time.
        val accessibilityTimeText = when {
          isDue -> listOfNotNull(labels["due"], timeText).joinToString(" ")
          else -> displayTimeText
        }

        entryView.setTextViewText(
          R.id.tm_calendar_entry_title,
          WidgetCategoryColors.title(state.categoryColors, entry.category, entry.title),
        )
        entryView.setContentDescription(R.id.tm_calendar_entry_title, entry.title)
        entryView.setTextViewText(R.id.tm_calendar_entry_time, displayTimeText)
        entryView.setViewVisibility(R.id.tm_calendar_entry_due, if (isDue) View.VISIBLE else View.GONE)
        entryView.setViewVisibility(
          R.id.tm_calendar_entry_time,
          if (displayTimeText.isEmpty()) View.GONE else View.VISIBLE,
        )
        val rtlEntry = context.resources.configuration.layoutDirection ==
          View.LAYOUT_DIRECTION_RTL
        // A 2 dp gap between the due marker and the time, on the right in RTL.
        val dueLead = if (isDue && displayTimeText.isNotEmpty()) {
          ceil(2 * density).toInt()
        } else {
          0
        }
        entryView.setViewPadding(
          R.id.tm_calendar_entry_time,
          if (rtlEntry) 0 else dueLead,
          0,
          if (rtlEntry) dueLead else 0,
          0,
        )
        entryView.setInt(
          R.id.tm_calendar_entry,
          "setMinimumHeight",
          ceil(layout.rowHeight * density).toInt(),
        )
        entryView.setContentDescription(
          R.id.tm_calendar_entry,
          "${formatDate(state.locale, "EEEEMMMMd", day)}, $accessibilityTimeText, ${entry.title}",
        )
        entryView.setOnClickPendingIntent(R.id.tm_calendar_entry, openTask(context, entry.taskId))
        columnView.addView(R.id.tm_calendar_entries, entryView)
      }

      columnView.setViewVisibility(
        R.id.tm_calendar_more,
        if (layout.showMore) View.VISIBLE else View.GONE,
      )
      // The text is set even when the pill is hidden and counts the entries not drawn.
      columnView.setTextViewText(R.id.tm_calendar_more, labels.more(entries.size - layout.rows))
      columnView.setContentDescription(
        R.id.tm_calendar_more,
        "${formatDate(state.locale, "EEEEMMMMd", day)}, ${labels.more(entries.size - layout.rows)}",
      )
      columnView.setOnClickPendingIntent(R.id.tm_calendar_more, deepLink(context, "welvovel://calendar"))
      views.addView(R.id.tm_calendar_columns, columnView)
    }

    val hasEntries = pendingByDate.values.any(List<WidgetCalendarEntry>::isNotEmpty)
    // Entries exist, but no column has room to show any of them.
    val hiddenFilledDay = hasEntries && !hasVisibleDay
    val showEmpty = !(snapshotCoversWeek && hasEntries && !hiddenFilledDay)
    views.setViewVisibility(R.id.tm_calendar_empty, if (showEmpty) View.VISIBLE else View.GONE)
    // The empty label is used only for a covered week whose entries are all visible or absent;
    // otherwise the signedOut label is used.
    val emptyText = labels[
      if (snapshotCoversWeek && !hiddenFilledDay) {
        "empty"
      } else {
        "signedOut"
      }
    ]
    views.setTextViewText(R.id.tm_calendar_empty, emptyText)
    // Empty text height allows up to three 14 sp lines at the full content width.
    val emptyHeight = textHeightDp(context, 14f, emptyText) *
      minOf(
        3,
        textLines(context, emptyText, 14f, contentWidth),
      )
    // Columns are hidden behind the empty message when entries exist but none fit, or when the day
    // headings plus 6 dp and the message do not fit under the heading.
    val showColumns = !(
      showEmpty &&
        (
          hiddenFilledDay ||
            height - paddingDp * 2 - headingHeight - 8 < dayNumberHeight + 6 + emptyHeight
          )
      )
    views.setViewVisibility(
      R.id.tm_calendar_columns,
      if (showColumns) View.VISIBLE else View.GONE,
    )
    // With columns visible, the message is pushed below the day headings.
    views.setViewPadding(
      R.id.tm_calendar_empty,
      0,
      if (showColumns) ceil((dayNumberHeight + 6) * density).toInt() else 0,
      0,
      0,
    )
    // The empty message opens the calendar for a covered week and otherwise the app.
    views.setOnClickPendingIntent(
      R.id.tm_calendar_empty,
      if (snapshotCoversWeek && !hiddenFilledDay) {
        deepLink(context, "welvovel://calendar")
      } else {
        openApp(context)
      },
    )

    // Background description combines title and date range, and the empty text when shown.
    views.setContentDescription(
      android.R.id.background,
      title + ", " + dateRange + if (showEmpty) ", $emptyText" else "",
    )
    return views
  }

  /**
   * Task ids are percent-encoded with colons left as they are, so an id cannot add path segments.
   */
  private fun openTask(context: Context, taskId: String): PendingIntent {
    return deepLink(context, taskUrl(taskId))
  }

  private fun taskUrl(taskId: String) = "welvovel://task/${Uri.encode(taskId, ":")}"

  /** The intent inside openTask, started directly by the Today list's row action activity. */
  internal fun openTaskIntent(context: Context, taskId: String): Intent = deepLinkIntent(context, taskUrl(taskId))

  /**
   * Restricted to this package with NEW_TASK and SINGLE_TOP; the URL's hash is the request code,
   * so different URLs give separate PendingIntents, and the immutable helper adds
   * FLAG_UPDATE_CURRENT.
   */
  internal fun deepLink(context: Context, url: String): PendingIntent {
    return PendingIntent.getActivity(
      context,
      url.hashCode(),
      deepLinkIntent(context, url),
      immutable(),
    )
  }

  /**
   * Uses the launcher intent when there is one and otherwise the app's root deep link; request
   * code 0 is shared by every open-app tap.
   */
  internal fun openApp(context: Context): PendingIntent {
    return PendingIntent.getActivity(context, 0, openAppIntent(context), immutable())
  }

  private fun deepLinkIntent(context: Context, url: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(url))
      .setPackage(context.packageName)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
      )

  /** The intent inside openApp. */
  internal fun openAppIntent(context: Context): Intent {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: Intent(Intent.ACTION_VIEW, Uri.parse("welvovel://"))
        .setPackage(context.packageName)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return intent
  }

  /**
   * The data URI carries owner and task, so completion intents for different tasks differ even
   * apart from their request codes; the ids also go in the extras.
   */
  internal fun completeTask(
    context: Context,
    ownerId: String,
    taskId: String,
  ): PendingIntent {
    return PendingIntent.getBroadcast(
      context,
      taskId.hashCode(),
      completeTaskIntent(context, ownerId, taskId),
      immutable(),
    )
  }

  /** The intent inside completeTask, broadcast directly by the Today list's row action activity. */
  internal fun completeTaskIntent(context: Context, ownerId: String, taskId: String): Intent =
    Intent(context, WidgetActionReceiver::class.java)
      .setAction(ACTION_COMPLETE)
      .setData(
        Uri.parse(
          "welvovel-widget://complete/${Uri.encode(ownerId)}/${Uri.encode(taskId)}",
        ),
      )
      .putExtra(EXTRA_TASK_ID, taskId)
      .putExtra(EXTRA_OWNER_ID, ownerId)

  internal fun logMood(context: Context, ownerId: String, day: String, mood: String): PendingIntent =
    action(context, "LOG_MOOD", listOf(ownerId, day, mood), "day" to day, "mood" to mood, EXTRA_OWNER_ID to ownerId)

  internal fun feedCookie(context: Context, ownerId: String): PendingIntent =
    action(context, "FEED_COOKIE", listOf(ownerId), EXTRA_OWNER_ID to ownerId)

  internal fun pokeXiaoShi(context: Context, ownerId: String): PendingIntent =
    action(context, "POKE_XIAOSHI", listOf(ownerId), EXTRA_OWNER_ID to ownerId)

  internal fun coupleMissYou(context: Context, ownerId: String): PendingIntent =
    action(context, "COUPLE_MISS_YOU", listOf(ownerId), EXTRA_OWNER_ID to ownerId)

  internal fun toggleHidePay(context: Context, ownerId: String): PendingIntent =
    action(context, "TOGGLE_HIDE_PAY", listOf(ownerId), EXTRA_OWNER_ID to ownerId)

  internal fun completeGoalStep(context: Context, ownerId: String, goalId: String, stepId: String): PendingIntent =
    action(
      context, "COMPLETE_GOAL_STEP", listOf(ownerId, goalId, stepId),
      EXTRA_TASK_ID to goalId, "stepId" to stepId, EXTRA_OWNER_ID to ownerId,
    )

  internal fun completeSpaceChore(
    context: Context,
    ownerId: String,
    spaceId: String,
    choreId: String,
    period: String,
    day: String,
  ): PendingIntent =
    action(
      context, "COMPLETE_SPACE_CHORE", listOf(ownerId, spaceId, choreId, period, day),
      "spaceId" to spaceId, "choreId" to choreId, "period" to period, "day" to day, EXTRA_OWNER_ID to ownerId,
    )

  /**
   * A broadcast to WidgetActionReceiver. Like completeTask, the data URI names the action and its
   * target, so taps on different targets get distinct PendingIntents; the request code is the
   * URI's hash.
   */
  private fun action(
    context: Context,
    name: String,
    target: List<String>,
    vararg extras: Pair<String, String>,
  ): PendingIntent {
    val uri = "welvovel-widget://${name.lowercase(Locale.US)}/" + target.joinToString("/") { Uri.encode(it) }
    val intent = Intent(context, WidgetActionReceiver::class.java)
      .setAction("expo.modules.timemindwidget.action.$name")
      .setData(Uri.parse(uri))
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return PendingIntent.getBroadcast(context, uri.hashCode(), intent, immutable())
  }

  /** Size classes in dp: 250 dp splits narrow from wide and short from tall, as family does. */
  internal enum class WidgetSizeBucket { SMALL, MEDIUM_WIDE, LARGE_TALL, XL_DASHBOARD }

  internal fun sizeBucket(width: Int, height: Int): WidgetSizeBucket = when {
    width >= 250 && height >= 250 -> WidgetSizeBucket.XL_DASHBOARD
    width >= 250 -> WidgetSizeBucket.MEDIUM_WIDE
    height >= 250 -> WidgetSizeBucket.LARGE_TALL
    else -> WidgetSizeBucket.SMALL
  }

  /**
   * One task in the Today widget's scrollable list, drawn like taskRow with the list's row
   * settings; its taps are fill-in intents for the list's TodayTaskRowActionActivity template.
   */
  internal fun scrollableTaskRow(
    context: Context,
    state: WidgetState,
    task: WidgetTask,
    nowMs: Long,
    config: TodayTasksScrollableList.ListConfig,
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_task_row)
    views.setTextViewText(R.id.tm_row_title, categoryTitle(state, task, config.showCheck))
    views.setContentDescription(R.id.tm_row_title, task.title)
    views.setInt(R.id.tm_row_title, "setMaxLines", config.titleLines)
    views.setInt(R.id.tm_row_root, "setMinimumHeight", config.rowHeightPx)
    // Times show only in the large (dated) layout and only when title and time share the width.
    val timeText = if (config.large) taskTimeText(context, state.locale, task, nowMs) else ""
    val fits = timeText.isNotEmpty() &&
      rowTimeFits(textWidthDp(context, task.title, 14f), textWidthDp(context, timeText, ROW_TIME_SP), config.titleWidth)
    bindTime(context, views, state.locale, task, nowMs, show = !config.compact, if (fits) timeText else "")
    bindCheck(context, views, state, task, show = config.showCheck)
    if (state.signedIn && config.showCheck) {
      views.setOnClickFillInIntent(R.id.tm_row_check, TodayTasksScrollableList.completeFillInIntent(state.ownerId, task.id))
    }
    views.setOnClickFillInIntent(R.id.tm_row_body, TodayTasksScrollableList.openTaskFillInIntent(task.id))
    return views
  }

  /** The list's last row, "N more", which opens the app. */
  internal fun scrollableMoreRow(
    context: Context,
    state: WidgetState,
    overflowCount: Int,
    titleInsetPx: Int,
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_today_more_row)
    val text = state.labels.format("more", "count" to overflowCount)
    views.setTextViewText(R.id.tm_more_text, text)
    views.setContentDescription(R.id.tm_more_row_root, text)
    // setViewPadding takes left and right, not start and end, so the title indent moves to the
    // right edge in RTL.
    val rtl = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    views.setViewPadding(R.id.tm_more_row_root, if (rtl) 0 else titleInsetPx, 0, if (rtl) titleInsetPx else 0, 0)
    views.setOnClickFillInIntent(R.id.tm_more_row_root, TodayTasksScrollableList.openAppFillInIntent())
    return views
  }

  /**
   * Thin delegate; refreshWidgets receives it as its schedule step, and updateAll calls it
   * directly when the manager is unavailable.
   */
  fun scheduleRefresh(
    context: Context,
    presence: WidgetPresence,
    publicationSucceeded: Boolean,
    now: Long = System.currentTimeMillis(),
  ): Boolean =
    WidgetRefreshScheduler.schedule(context, presence, publicationSucceeded, now)

  /**
   * The skeleton lists only fields; getBestDateTimePattern picks their order and punctuation for
   * the locale.
   */
  internal fun formatDate(locale: Locale, skeleton: String, time: Long): String {
    val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
    return SimpleDateFormat(pattern, locale).format(time)
  }

  /**
   * Follows the system 12 or 24 hour setting and adds month and day only when the time is not on
   * the same day as now.
   */
  private fun formatTime(context: Context, locale: Locale, time: Long, now: Long): String {
    val clock = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
    val skeleton = if (WidgetSchedule.sameDay(time, now)) {
      clock
    } else {
      "MMMd$clock"
    }
    return formatDate(
      locale,
      skeleton,
      time,
    )
  }

  /**
   * Always adds FLAG_IMMUTABLE, with FLAG_UPDATE_CURRENT unless other flags are passed.
   */
  private fun immutable(flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): Int =
    flags or PendingIntent.FLAG_IMMUTABLE

  /** True when the title leaves 29 dp for the header icon and its gap. */
  internal fun headerShowsIcon(titleWidth: Int, available: Int): Boolean =
    titleWidth + 29 <= available

  /**
   * Example: header 50, text 54 and content 230 give 50 + 122 + 54 = 226, which fits.
   */
  internal fun largeEmptyFits(
    contentHeight: Int,
    headerHeight: Int,
    textHeight: Int,
  ): Boolean = headerHeight + 122 + textHeight <= contentHeight

  /**
   * Width given to the header in the wide Today layout.
   */
  private const val TODAY_SUMMARY_DP = 104
  private const val MIN_ROW_HEIGHT_DP = 48
  private const val MORE_PILL_PADDING_DP = 6
  /**
   * Tag for every warning logged here.
   */
  private const val TAG = "WelvoVelWidget"
}
