/*
 * Builds the RemoteViews for a home-screen widget that shows a life-clock face beside or above
 * today's pending tasks. render picks a layout from the size bucket, splits the widget's height
 * and width between a clock pane and a task pane, then hands each pane to renderClock and
 * renderTask, which fill separate view ids on the same RemoteViews. The clock side uses
 * clockLayout to choose a time font size and which extras fit: label, mascot, phrase bubble and
 * band. The task side uses topTask and taskRows to decide how many task rows to add and whether a
 * "more" pill shows. All sizes are compared as dp values measured through WelvoVelWidgetRenderer
 * helpers.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import expo.modules.timemindwidget.WelvoVelWidgetRenderer.WidgetSizeBucket
import kotlin.math.ceil

object LifeClockTodayWidget {
    /**
     * Candidate time sizes, largest first; clockLayout takes the first whose height fits and
     * otherwise falls back to the last.
     */
    val TIME_SP = listOf(40f, 34f, 28f)
    /**
     * Smaller set, used when the clock content has no band minutes.
     */
    val OVERTIME_SP = listOf(26f, 22f, 18f)
    const val MAX_TASK_ROWS = 3
    const val MAX_TASK_ROWS_LARGE_TALL = 6
    /** 4x4 方形的最多任务行数。 */
    const val MAX_TASK_ROWS_XL = 8
    /**
     * Height reserved beside the time for the mascot; a phrase no taller than this fits at no
     * extra cost.
     */
    private const val MASCOT_DP = 34
    private const val BAND_DP = 18
    /**
     * Minimum task row height, even when every title measures shorter.
     */
    private const val TASK_ROW_DP = 48
    private const val TASK_TITLE_SP = 14f

    /**
     * Result of clockLayout: the chosen time size plus which optional parts stay visible.
     */
    data class ClockLayout(
        val timeSp: Float,
        val showLabel: Boolean,
        val showBand: Boolean,
        val showPhrase: Boolean,
        val showMascot: Boolean,
    )

    /**
     * task is the first pending task and more is how many pending tasks follow it; total is
     * today's count from WidgetSchedule, so total > 0 with no task means everything is done.
     */
    data class TopTask(
        val task: WidgetTask?,
        val more: Int,
        val total: Int,
        /** 按序的全部待办。 */
        val pending: List<WidgetTask> = emptyList(),
    )

    /**
     * Signed-out state returns zero totals, which renderTask turns into the signed-out text; with
     * 4 pending tasks the result is the first task and more = 3.
     */
    fun topTask(state: WidgetState, now: Long): TopTask {
        if (!state.signedIn) return TopTask(null, 0, 0)
        val summary = WidgetSchedule.today(state.tasks, now)
        return TopTask(
            summary.pending.firstOrNull(),
            maxOf(0, summary.pending.size - 1),
            summary.total,
            summary.pending,
        )
    }

    /**
     * Maps the clock reading to a mood key for mascotDrawable; an invalid reading shows "thinking"
     * only when signed in.
     */
    fun mascotMood(signedIn: Boolean, reading: LifeClockReading): String =
        when (reading) {
            is LifeClockReading.Running -> when (reading.period) {
                LifeClockPeriod.NIGHT -> "sleepy"
                LifeClockPeriod.NOON -> "excited"
                LifeClockPeriod.MORNING, LifeClockPeriod.EVENING -> "happy"
                LifeClockPeriod.DAWN, LifeClockPeriod.AFTERNOON -> "idle"
            }
            is LifeClockReading.Overtime -> "excited"
            LifeClockReading.Invalid -> if (signedIn) "thinking" else "idle"
        }

    /**
     * Any mood without its own face, including "idle", falls through to the idle drawable.
     */
    private fun mascotDrawable(mood: String): Int =
        when (mood) {
            "sleepy" -> R.drawable.tm_widget_xiaoshi_face_sleepy
            "excited" -> R.drawable.tm_widget_xiaoshi_face_excited
            "happy" -> R.drawable.tm_widget_xiaoshi_face_happy
            "thinking" -> R.drawable.tm_widget_xiaoshi_face_thinking
            else -> R.drawable.tm_widget_xiaoshi_face_idle
        }

    /** 钟表面的版面求解。优先级：大字 > 标签 > 小石 > 气泡 > 卡带（气泡只随小石出现）。 */
    fun clockLayout(
        contentHeight: Int,
        times: List<Pair<Float, Int>>,
        labelHeight: Int,
        hasBand: Boolean,
        phraseHeight: Int,
        hasPhrase: Boolean,
    ): ClockLayout {
        // The mascot and the phrase bubble share one slot, so only the taller counts: a 40 dp
        // phrase gives 40, no phrase gives 34.
        val companion = maxOf(MASCOT_DP, if (hasPhrase) phraseHeight else 0)
        val band = if (hasBand) BAND_DP else 0
        // First pass keeps everything visible: with contentHeight 140, label 22, band 18 and
        // companion 34, a size fits only if its height is at most 60 after the 6 dp gap.
        times.firstOrNull { (_, height) ->
            height + labelHeight + band + 6 + companion <= contentHeight
        }?.let { (sp, _) ->
            return ClockLayout(sp, true, hasBand, hasPhrase, true)
        }
        // No size fits with everything shown, so the smallest size is kept and extras are added
        // greedily in priority order.
        val (sp, floor) = times.last()
        // 从最小字号的时间高度起，依次累加装得下的部分。
        var used = floor
        // Adds height to the running total only when it still fits, so a part that fails leaves
        // room for later, smaller parts.
        fun fit(height: Int): Boolean {
            if (used + height <= contentHeight) { used += height; return true }; return false
        }
        val showLabel = fit(labelHeight)
        // The mascot is tried after the label with a fixed 38 dp budget.
        val showMascot = fit(38)
        // The phrase needs the mascot; a 50 dp phrase needs only its 16 dp beyond MASCOT_DP to
        // fit.
        val showPhrase = hasPhrase && showMascot &&
            (phraseHeight <= MASCOT_DP || fit(phraseHeight - MASCOT_DP))
        // The band is last, so it is the first part dropped when space is short.
        val showBand = hasBand && fit(band)
        return ClockLayout(sp, showLabel, showBand, showPhrase, showMascot)
    }

    data class TaskRows(val rows: Int, val showMore: Boolean)

    /** 任务区的行数求解：按行高量出这个高度装得下的行数，装不下的报「还有 N 个」。 */
    fun taskRows(
        pending: Int,
        available: Int,
        rowHeight: Int,
        moreHeight: Int,
        maxRows: Int = MAX_TASK_ROWS,
    ): TaskRows {
        /**
         * No pending tasks yields no rows and no pill.
         */
        if (pending <= 0) return TaskRows(0, false)
        /**
         * Capacity is at least one row even when one row does not fit, and a zero rowHeight is
         * guarded: available 150 at 48 dp gives 3.
         */
        val capacity = (available / maxOf(1, rowHeight)).coerceIn(1, maxOf(1, maxRows))
        /**
         * Everything fits, so no pill is needed.
         */
        if (pending <= capacity) return TaskRows(pending, false)
        /**
         * On overflow one row gives way to the pill: 5 pending with capacity 3 gives 2 rows, and
         * the pill shows if 150 - 96 = 54 is at least moreHeight.
         */
        val rows = maxOf(capacity - 1, 1)
        return TaskRows(rows, available - rowHeight * rows >= moreHeight)
    }

    /**
     * Gives a 24-hour HH:mm with US digits, prefixed by a locale month-day when time falls on a
     * different day from now.
     */
    fun clockText(time: Long, now: Long, locale: java.util.Locale): String {
        val calendar = java.util.Calendar.getInstance().apply { timeInMillis = time }
        val clock = String.format(
            java.util.Locale.US,
            "%02d:%02d",
            calendar.get(java.util.Calendar.HOUR_OF_DAY),
            calendar.get(java.util.Calendar.MINUTE),
        )
        if (WidgetSchedule.sameDay(time, now)) return clock
        return "${WelvoVelWidgetRenderer.formatDate(locale, "MMMd", time)} $clock"
    }

    fun render(
        context: Context,
        state: WidgetState,
        width: Int,
        height: Int,
        now: Long,
    ): RemoteViews {
        // The bucket picks the XML layout, the pane split, row caps and several icon sizes below.
        val bucket = WelvoVelWidgetRenderer.sizeBucket(width, height)
        val layout = when (bucket) {
            // 方形/窄形走分区版：钟面一张卡在上、任务一张卡在下；4x4 用单独的大版布局。
            WidgetSizeBucket.XL_DASHBOARD -> R.layout.tm_widget_life_clock_today_large
            WidgetSizeBucket.SMALL, WidgetSizeBucket.LARGE_TALL ->
                R.layout.tm_widget_life_clock_today_small
            WidgetSizeBucket.MEDIUM_WIDE -> R.layout.tm_widget_life_clock_today
        }
        val views = RemoteViews(context.packageName, layout)
        // In RTL the wide layout's clock half uses the end-side background so it matches its
        // mirrored position.
        val rtl = context.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL
        // 窄形整面分区；只有非窄形给钟面设半边背景。
        val compact = bucket == WidgetSizeBucket.SMALL || bucket == WidgetSizeBucket.LARGE_TALL
        if (!compact) {
            views.setInt(
                R.id.tm_lct_clock,
                "setBackgroundResource",
                if (rtl) R.drawable.tm_widget_life_clock_today_end
                else R.drawable.tm_widget_life_clock_today_start,
            )
        }
        val pad = WelvoVelWidgetRenderer.widgetPaddingDp(context)
        // 内容区高度决定两个堆叠面的分法：钟面占上、任务占下。
        val contentHeight = (height - pad * 2).coerceAtLeast(0)
        // 窄形取整面宽，其余取半栏宽，再扣去边距。
        val paneWidth = (if (compact) width - 20 else width / 2 - pad - 14).coerceAtLeast(1)
        // 分区的上下比例跟尺寸走。
        val clockHeight = when (bucket) {
            // Split uses the full height, not contentHeight: height 160 gives clock 72 and task
            // 160 - 72 - 12 = 76.
            WidgetSizeBucket.SMALL -> (height * 45 / 100).coerceAtLeast(60)
            WidgetSizeBucket.LARGE_TALL -> (height * 38 / 100).coerceAtLeast(96)
            else -> contentHeight
        }
        val taskHeight = when (bucket) {
            WidgetSizeBucket.SMALL -> (height - clockHeight - 12).coerceAtLeast(48)
            WidgetSizeBucket.LARGE_TALL -> (height - clockHeight - 12).coerceAtLeast(96)
            else -> contentHeight
        }
        // 任务区最多行数随尺寸变化。
        val taskMaxRows = when (bucket) {
            WidgetSizeBucket.SMALL -> 2
            WidgetSizeBucket.LARGE_TALL -> MAX_TASK_ROWS_LARGE_TALL
            WidgetSizeBucket.XL_DASHBOARD -> MAX_TASK_ROWS_XL
            WidgetSizeBucket.MEDIUM_WIDE -> MAX_TASK_ROWS
        }
        renderClock(context, views, state, now, clockHeight, paneWidth, bucket)
        // The weekday row is hidden only in the SMALL bucket.
        renderTask(context, views, state, now, taskHeight, paneWidth, rtl, taskMaxRows, !compact || bucket == WidgetSizeBucket.LARGE_TALL)
        return views
    }

    private fun renderClock(
        context: Context,
        views: RemoteViews,
        state: WidgetState,
        now: Long,
        contentHeight: Int,
        paneWidth: Int,
        bucket: WidgetSizeBucket,
    ) {
        // The reading and its derived content drive every text, icon and visibility choice in the
        // clock pane.
        val reading = LifeClockWidget.reading(state, now)
        val content = LifeClockWidget.Content.of(state, reading)
        // Mascot size follows the bucket (24, 44 or 34); live art is passed only when signed in.
        XiaoShiWidgetArt.set(
            context, views, R.id.tm_lct_mascot,
            mascotDrawable(mascotMood(state.signedIn, reading)),
            state.xiaoshiOutfit,
            when (bucket) {
                WidgetSizeBucket.SMALL -> 24
                WidgetSizeBucket.XL_DASHBOARD -> 44
                else -> 34
            },
            // 未登录时不用活图。
            if (state.signedIn) state.xiaoshiLive else null,
            now,
        )
        // Signed-in taps open the life-clock settings link; otherwise the tap just opens the app.
        views.setOnClickPendingIntent(
            R.id.tm_lct_clock,
            if (state.signedIn) WelvoVelWidgetRenderer.deepLink(context, LifeClockWidget.SETTINGS_URL)
            else WelvoVelWidgetRenderer.openApp(context),
        )
        views.setContentDescription(R.id.tm_lct_clock, content.description)
        views.setTextViewText(R.id.tm_lct_label, content.heading)
        WelvoVelWidgetRenderer.fitHeaderIcon(context, views, content.heading, paneWidth)
        // Stats exist only in the XL layout and are hidden when the joined list is empty.
        if (bucket == WidgetSizeBucket.XL_DASHBOARD) {
            val stats = content.stats.joinToString(" · ")
            views.setViewVisibility(R.id.tm_lct_stats, if (stats.isEmpty()) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.tm_lct_stats, stats)
        }
        // Label height is at least 22 dp, and the same value feeds both the question branch and
        // clockLayout.
        val labelHeight = maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, content.heading))
        val question = content.question
        val hint = content.hint
        // With both a question and a hint the pane shows a prompt instead of the time and returns
        // early, so no time fitting runs.
        if (question != null && hint != null) {
            views.setTextViewText(R.id.tm_lct_label, labelOrTitle(content))
            views.setViewVisibility(R.id.tm_lct_time, View.GONE)
            views.setViewVisibility(R.id.tm_lct_band, View.GONE)
            views.setViewVisibility(R.id.tm_lct_phrase, View.GONE)
            views.setViewVisibility(R.id.tm_lct_bubble, if (bucket == WidgetSizeBucket.SMALL) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.tm_lct_question, View.VISIBLE)
            views.setTextViewText(R.id.tm_lct_question, question)
            // Both hint views get the text, but only one shows, chosen by captionAccent.
            views.setViewVisibility(R.id.tm_lct_hint, if (content.captionAccent) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_lct_hint_muted, if (content.captionAccent) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.tm_lct_hint, hint)
            views.setTextViewText(R.id.tm_lct_hint_muted, hint)
            // Estimates the prompt's height as the label, two question lines, the taller of mascot
            // or two hint lines plus 12, and 4 more; the mascot hides if this exceeds the pane.
            val fittedHeight = labelHeight +
                WelvoVelWidgetRenderer.textHeightDp(context, 15f, question) * 2 +
                maxOf(MASCOT_DP, WelvoVelWidgetRenderer.textHeightDp(context, 12f, hint) * 2 + 12) + 4
            views.setViewVisibility(R.id.tm_lct_mascot, if (fittedHeight <= contentHeight) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_lct_label_row, View.VISIBLE)
            return
        }

        // Time mode hides the prompt views.
        views.setViewVisibility(R.id.tm_lct_question, View.GONE)
        views.setViewVisibility(R.id.tm_lct_hint, View.GONE)
        views.setViewVisibility(R.id.tm_lct_hint_muted, View.GONE)
        views.setViewVisibility(R.id.tm_lct_time, View.VISIBLE)
        views.setTextViewText(R.id.tm_lct_time, content.time)
        // Sizes are then filtered to those whose measured width fits paneWidth, keeping the
        // smallest if none does, and paired with their heights.
        val candidates = when {
            // 候选字号从大到小，按尺寸与读数类型挑一组。
            bucket == WidgetSizeBucket.SMALL -> listOf(26f, 22f, 18f)
            content.bandMinutes == null -> OVERTIME_SP
            bucket == WidgetSizeBucket.XL_DASHBOARD -> listOf(44f, 40f, 34f, 28f)
            else -> TIME_SP
        }
        // 只留宽度装得下的字号；都装不下就用最小一档。
        val times = candidates
            .filter { WelvoVelWidgetRenderer.textWidthDp(context, content.time, it) <= paneWidth }
            .ifEmpty { listOf(candidates.last()) }
            .map { it to WelvoVelWidgetRenderer.textHeightDp(context, it, content.time) }
        // The phrase is budgeted as two 12sp lines plus 12 dp; a null phrase costs nothing.
        val phraseHeight = content.phrase?.let {
            WelvoVelWidgetRenderer.textHeightDp(context, 12f, it) * 2 + 12
        } ?: 0
        // The SMALL bucket never offers the phrase to clockLayout.
        val fitted = clockLayout(contentHeight, times, labelHeight, content.bandMinutes != null, phraseHeight, content.phrase != null && bucket != WidgetSizeBucket.SMALL)
        views.setTextViewTextSize(R.id.tm_lct_time, TypedValue.COMPLEX_UNIT_SP, fitted.timeSp)
        views.setViewVisibility(R.id.tm_lct_label_row, if (fitted.showLabel) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tm_lct_band, if (fitted.showBand) View.VISIBLE else View.GONE)
        content.bandMinutes?.let {
            // The band dot uses a 0 to 10,000 progress scale fed by bandProgress.
            views.setProgressBar(R.id.tm_lct_band_dot, LifeClockWidget.BAND_MAX, LifeClockWidget.bandProgress(it), false)
        }
        // SMALL keeps the mascot even when clockLayout dropped it.
        views.setViewVisibility(
            R.id.tm_lct_mascot,
            if (fitted.showMascot || bucket == WidgetSizeBucket.SMALL) View.VISIBLE else View.GONE,
        )
        // A null phrase sets empty text, but the bubble still follows showPhrase.
        views.setTextViewText(R.id.tm_lct_phrase, content.phrase ?: "")
        views.setViewVisibility(R.id.tm_lct_phrase, if (fitted.showPhrase) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tm_lct_bubble, if (fitted.showPhrase) View.VISIBLE else View.GONE)
    }

    /**
     * The question branch labels the pane with the title instead of the heading.
     */
    private fun labelOrTitle(content: LifeClockWidget.Content): String = content.title

    private fun renderTask(
        context: Context,
        views: RemoteViews,
        state: WidgetState,
        now: Long,
        contentHeight: Int,
        paneWidth: Int,
        rtl: Boolean,
        maxRows: Int = MAX_TASK_ROWS,
        showWeekdayRow: Boolean = true,
    ) {
        val labels = state.labels
        // Full weekday name in the state's locale, shown as the task pane header.
        val weekday = WelvoVelWidgetRenderer.formatDate(state.locale, "EEEE", now)
        views.setTextViewText(R.id.tm_lct_weekday, weekday)
        views.setViewVisibility(R.id.tm_lct_weekday_row, if (showWeekdayRow) View.VISIBLE else View.GONE)
        // 星期名按 15sp 量宽，放不下时不显示图标。
        val headerIconFits = WelvoVelWidgetRenderer.headerShowsIcon(
            WelvoVelWidgetRenderer.textWidthDp(context, weekday, 15f) * 120 / 100,
            paneWidth,
        )
        // The icon shows only if the weekday's 15sp width, enlarged by 20 percent, leaves room in
        // the pane.
        views.setViewVisibility(R.id.tm_lct_weekday_icon, if (headerIconFits) View.VISIBLE else View.GONE)
        // Rows are cleared before any are added, so the list holds only this render's tasks.
        views.removeAllViews(R.id.tm_lct_rows)
        val today = topTask(state, now)
        val task = today.task
        if (task == null) {
            // Signed out takes priority; otherwise a nonzero total with no pending task reads as
            // all done.
            val emptyText = when {
                !state.signedIn -> labels["signedOut"]
                today.total > 0 -> labels["allDone"]
                else -> labels["empty"]
            }
            views.setViewVisibility(R.id.tm_lct_task_body, View.GONE)
            views.setViewVisibility(R.id.tm_lct_empty, View.VISIBLE)
            views.setTextViewText(R.id.tm_lct_empty_text, emptyText)
            XiaoShiWidgetArt.set(
                context, views, R.id.tm_lct_empty_icon,
                if (state.signedIn && today.total > 0) R.drawable.tm_widget_done else R.drawable.tm_widget_xiaoshi,
                state.xiaoshiOutfit,
                // 4x4 用大一档的图标。
                when {
                    // The XL cap of 8 rows marks the 4x4 layout, which gets a 56 dp icon.
                    maxRows >= MAX_TASK_ROWS_XL -> 56
                    else -> 28
                },
                if (state.signedIn) state.xiaoshiLive else null,
                now,
            )
            views.setOnClickPendingIntent(R.id.tm_lct_task, WelvoVelWidgetRenderer.openApp(context))
            views.setContentDescription(R.id.tm_lct_task, "$weekday, $emptyText")
            return
        }
        views.setViewVisibility(R.id.tm_lct_task_body, View.VISIBLE)
        views.setViewVisibility(R.id.tm_lct_empty, View.GONE)
        // Falls back to the single top task if the pending list is empty.
        val queue = today.pending.ifEmpty { listOf(task) }
        // 星期行占去的高度。
        val headerHeight = if (showWeekdayRow)
            // Header takes at least 22 dp plus 2 when shown, and nothing when hidden.
            maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, weekday)) + 2
        else 0
        // Pill height is measured for the whole queue size plus 2 dp.
        val moreHeight = WelvoVelWidgetRenderer.morePillHeightDp(context, queue.size, state.locale) + 2
        // 行高按可见标题中最高的一行量，至少 TASK_ROW_DP。
        val neededRowHeight = maxOf(TASK_ROW_DP, queue.take(maxRows).maxOf {
            WelvoVelWidgetRenderer.textHeightDp(context, TASK_TITLE_SP, it.title)
        })
        // Space for rows is the task pane minus the header.
        val fit = taskRows(queue.size, contentHeight - headerHeight, neededRowHeight, moreHeight, maxRows)
        // 登录且栏宽足够时缩进。
        val indentSchedule = state.signedIn &&
            paneWidth - 48 >= 48
        // Every row shares the same height and row count so they line up.
        val rowLayout = WelvoVelWidgetRenderer.TodayLayout(true, 1, neededRowHeight, fit.rows, fit.showMore)
        queue.take(fit.rows).forEach { queued ->
            views.addView(
                R.id.tm_lct_rows,
                WelvoVelWidgetRenderer.taskRow(context, state, queued, now, rowLayout, indentSchedule, ""),
            )
        }
        // Tasks left off the list: queue 5 with 2 rows gives 3.
        val more = queue.size - fit.rows
        val moreText = labels.format("more", "count" to more)
        WelvoVelWidgetRenderer.bindMorePill(
            views,
            R.id.tm_lct_more,
            more,
            state.locale,
            moreText,
        )
        // The pill needs both room from taskRows and at least one hidden task.
        views.setViewVisibility(R.id.tm_lct_more_row, if (fit.showMore && more > 0) View.VISIBLE else View.GONE)
        // more 行随任务行一起缩进。
        val indent = if (indentSchedule) ceil(48 * context.resources.displayMetrics.density).toInt() else 0
        // The pill row takes the same 48 dp start indent as the rows, converted to pixels and
        // rounded up, on the side set by direction.
        views.setViewPadding(R.id.tm_lct_more_row, if (rtl) 0 else indent, 0, if (rtl) indent else 0, 0)
        // A tap opens the top task; its id is URI-encoded with colons kept.
        views.setOnClickPendingIntent(R.id.tm_lct_task, WelvoVelWidgetRenderer.deepLink(context, "welvovel://task/${Uri.encode(task.id, ":")}"))
        views.setContentDescription(R.id.tm_lct_task, weekday)
    }
}
