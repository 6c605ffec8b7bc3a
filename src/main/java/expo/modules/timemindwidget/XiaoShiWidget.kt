/*
 * Builds the RemoteViews for the XiaoShi home-screen widget from one WidgetState snapshot and the
 * widget's size in dp. render picks a small, medium or large layout, then works out today's tasks,
 * the next task, the streak badge and its risk tier, the mascot's expression and easter egg, and
 * the ambient overlay. It then sizes the mascot and text, in the wide branch or through fit, so
 * they share the content height. Only the large layout gets the extra name, risk pill, meta line
 * and pending rows from bindLargeExtras. effectiveStreakRisk and streakRiskBoundary are internal
 * so callers can reuse the same time tiers, for example to schedule the next refresh.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import java.util.Calendar
import kotlin.math.min

/**
 * Holds no state: every call recomputes the whole layout from its arguments, so two renders with
 * the same state, size and time give the same views.
 */
internal object XiaoShiWidget {
    /**
     * Text sizes in sp, passed to the renderer's text measuring helpers so that measured heights
     * match what the layouts draw.
     */
    const val LINE_SP = 15f
    const val TIME_SP = 15f
    const val STREAK_SP = 15f
    const val TITLE_SP = 15f
    const val LINE_WIDE_SP = 16f
    const val TITLE_WIDE_SP = 17f
    /**
     * Any mascot edge computed below this is turned into 0, which hides the mascot instead of
     * showing it too small.
     */
    const val MIN_MASCOT_DP = 40
    // 单层结构：头像(图片最大边) + 标题 + 时间。无槽位概念。

    private const val MAX_MASCOT_DP = 96
    // 连胜徽章外框占用的宽度（dp），不含数字本身。
    private const val STREAK_CHROME_DP = 34
    /**
     * Upper bound for the mascot column in wide layouts; the column also never exceeds the content
     * height.
     */
    private const val MAX_MASCOT_WIDE_DP = 112
    /**
     * Spacing between the mascot and the text block, counted once in every height budget that
     * stacks the two vertically.
     */
    private const val TEXT_GAP_DP = 6
    /**
     * Horizontal gap between the mascot column and the text column in wide layouts, taken off the
     * text width.
     */
    private const val COLUMN_GAP_DP = 12

    /**
     * width and height are in dp, and now is epoch milliseconds; every time-dependent choice below
     * (schedule, streak risk, idle stage, overlay) reads the same now, so one render is
     * consistent.
     */
    fun render(context: Context, state: WidgetState, width: Int, height: Int, now: Long): RemoteViews {
        // LARGE_TALL gets the large layout. XL_DASHBOARD counts as both large and wide, so the
        // large layout wins, but wide text sizes and the wide mascot bound still apply.
        val bucket = WelvoVelWidgetRenderer.sizeBucket(width, height)
        val large = bucket == WelvoVelWidgetRenderer.WidgetSizeBucket.LARGE_TALL ||
            bucket == WelvoVelWidgetRenderer.WidgetSizeBucket.XL_DASHBOARD
        val wide = bucket == WelvoVelWidgetRenderer.WidgetSizeBucket.MEDIUM_WIDE ||
            bucket == WelvoVelWidgetRenderer.WidgetSizeBucket.XL_DASHBOARD

        val layoutId = when {
            large -> R.layout.tm_widget_xiaoshi_large
            wide -> R.layout.tm_widget_xiaoshi_medium
            else -> R.layout.tm_widget_xiaoshi_small
        }
        val views = RemoteViews(context.packageName, layoutId)
        // The whole widget surface opens the app; child views that get their own click intent
        // (feed, mascot, poke) take taps in their area instead.
        views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.openApp(context))

        val labels = state.labels
        val summary = WidgetSchedule.today(state.tasks, now)
        // When signed out there is never a next task, so every task-driven branch below falls back
        // to the line text.
        val next = if (state.signedIn) WidgetSchedule.next(summary, now) else null
        val streakDateKey = WidgetCalendar.dateKey(now)
        val xiaoshiStreakDisplay = XiaoShiStreakDisplay.resolve(state, now)
        // Today counts as done if any task is completed, if a completion for today's date key is
        // queued, or if the streak display is already lit. Any one of these makes the streak risk
        // "safe".
        val todayDone = state.signedIn &&
            (summary.completed > 0 ||
                state.queuedCompletionDays.contains(streakDateKey) ||
                xiaoshiStreakDisplay?.lit == true)
        val uiState = state.uiState
        val xiaoshiLive = state.xiaoshiLive
        val effectiveRisk = if (state.signedIn) {
            effectiveStreakRisk(xiaoshiLive, todayDone, now)
        } else {
            "safe"
        }
        // Battery is read only for signed-in users because it only feeds the easter egg; a null
        // result simply disables the low-battery egg.
        val batteryState = if (state.signedIn) readBatteryState(context) else null
        val effectiveEgg = if (state.signedIn) {
            effectiveEasterEgg(
                xiaoshiLive,
                batteryState,
                uiState.cookieFeedCount,
                uiState.pokeCount,
            )
        } else {
            null
        }
        // The line cell is keyed by completed/total counts and time, and the same key is used to
        // look up both the server look and the server line text.
        val lineCell = WidgetXiaoShiLine.cell(summary.completed, summary.total, now)
        // Overdue means the next task has an end time strictly before now; a task without an end
        // is never overdue.
        val nextOverdue = next != null && WidgetSchedule.end(next)?.let { it < now } == true
        // 服务端下发的 look 优先
        val serverLook = if (state.signedIn) state.xiaoshi.look(lineCell) else null
        // 没有下发 look 时按任务状态兜底。
        val baseLook = serverLook ?: if (state.signedIn) {
            when {
                nextOverdue -> "alert"
                summary.allDone -> "happy"
                else -> "idle"
            }
        } else {
            "idle"
        }
        // 叠加交互、闲置阶段与连胜风险后的最终表情。
        val look = if (!state.signedIn) {
            "idle"
        } else {
            resolveLiveLook(
                baseLook = baseLook,
                live = xiaoshiLive,
                nowMs = now,
                lastInteractionEpoch = uiState.lastInteractionEpoch,
                cookieFeedCount = uiState.cookieFeedCount,
                pokeCount = uiState.pokeCount,
                riskOverride = effectiveRisk,
            )
        }
        // This local egg follows the same counts as resolveLiveLook. With pokeCount 6 and eggs
        // disabled it picks index (6-1)%4 = 1, "celebrate". It is the one passed to the mascot art
        // as easterEgg, while effectiveEgg is passed separately.
        val easterEgg = when {
            !state.signedIn -> null
            uiState.cookieFeedCount >= 3 -> "overfedChubbyBall"
            uiState.cookieFeedCount > 0 -> "cookieFeast"
            uiState.pokeCount >= 5 && (xiaoshiLive == null || xiaoshiLive.easterEggsEnabled) -> "poked5Dizzy"
            uiState.pokeCount > 0 -> {
                val pokePool = listOf("headPatBliss", "celebrate", "cool", "happy")
                pokePool[(uiState.pokeCount - 1) % pokePool.size]
            }
            else -> null
        }
        // 台词：未登录给提示；有任务且不是大尺寸时不显示；否则用服务端台词，缺省 allDone / empty。
        val lineText = if (!state.signedIn) {
            labels["signedOut"]
        } else if (next != null && !large) {
            null
        } else {
            state.xiaoshi.line(lineCell)
                ?: labels[if (summary.allDone) "allDone" else "empty"]
        }
        val effect = if (state.signedIn) {
            XiaoShiAmbientEffect.resolve(
                live = xiaoshiLive,
                nowMs = now,
                lastInteractionEpoch = uiState.lastInteractionEpoch,
                streakDays = xiaoshiStreakDisplay?.days ?: 0,
            )
        } else {
            XiaoShiAmbientEffect.NONE
        }
        // The overlay is always applied, and NONE is passed when signed out, so a previous overlay
        // is replaced rather than left from an earlier render.
        XiaoShiEnvironmentBitmap.apply(context, views, R.id.tm_ambient_overlay, effect, width, height)
        views.setViewVisibility(R.id.tm_xs_feed, if (state.signedIn) View.VISIBLE else View.GONE)
        if (state.signedIn) {
            // The feed button reuses the streak-on/off backgrounds, lit as soon as at least one
            // cookie was fed.
            val bg = if (uiState.cookieFeedCount > 0) {
                R.drawable.tm_widget_xiaoshi_streak_on
            } else {
                R.drawable.tm_widget_xiaoshi_streak_off
            }
            views.setInt(R.id.tm_xs_feed, "setBackgroundResource", bg)
            views.setOnClickPendingIntent(
                R.id.tm_xs_feed,
                WelvoVelWidgetRenderer.feedCookie(context, state.ownerId),
            )
        }
        // Grouping follows the state's locale, so for example 1234 days may show as "1,234", and
        // the measured badge width uses that formatted string.
        val streakText = xiaoshiStreakDisplay?.let {
            NumberFormat.getIntegerInstance(state.locale).format(it.days)
        }.orEmpty()
        val hasStreak = xiaoshiStreakDisplay != null
        views.setViewVisibility(R.id.tm_xs_streak, if (hasStreak) View.VISIBLE else View.GONE)
        if (xiaoshiStreakDisplay != null) {
            val streakLit = xiaoshiStreakDisplay.lit
            val streakBg = if (streakLit) {
                R.drawable.tm_widget_xiaoshi_streak_on
            } else {
                R.drawable.tm_widget_xiaoshi_streak_off
            }
            views.setInt(R.id.tm_xs_streak, "setBackgroundResource", streakBg)
            views.setImageViewResource(
                R.id.tm_xs_streak_icon,
                if (streakLit) R.drawable.tm_widget_flame_on else R.drawable.tm_widget_flame_off,
            )
            views.setViewVisibility(R.id.tm_xs_streak_on, if (streakLit) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_xs_streak_off, if (streakLit) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.tm_xs_streak_on, streakText)
            views.setTextViewText(R.id.tm_xs_streak_off, streakText)
        }
        // Badge width is a fixed frame plus the measured digits. It only limits the mascot size in
        // the small layout.
        val streakBadgeWidth = if (hasStreak) {
            STREAK_CHROME_DP + WelvoVelWidgetRenderer.textWidthDp(context, streakText, STREAK_SP)
        } else {
            0
        }
        // 无障碍描述：连胜模板里的 {count} 换成天数，没有模板时直接读天数。
        val streakAccessibility = if (hasStreak) {
            (state.xiaoshiStreak?.label ?: streakText).replace("{count}", streakText)
        } else {
            null
        }
        // Padding is removed on both sides and clamped at 0, so a tiny widget yields zero content
        // space instead of negative sizes.
        val pad = WelvoVelWidgetRenderer.widgetPaddingDp(context)
        val contentW = (width - pad * 2).coerceAtLeast(0)
        val contentH = (height - pad * 2).coerceAtLeast(0)
        val titleSp = if (wide) TITLE_WIDE_SP else TITLE_SP
        val lineSp = if (wide) LINE_WIDE_SP else LINE_SP
        val time = next?.let {
            WelvoVelWidgetRenderer.taskTimeText(context, state.locale, it, now)
        }.orEmpty()
        val title = next?.title ?: lineText.orEmpty()
        val textSp = if (next != null) titleSp else lineSp
        // fitMax is the wide mascot edge: for contentH 80 it is 80, and for contentH 200 it is
        // capped at 112. Other layouts leave it at 0.
        val fitMax = if (wide) {
            min(contentH, MAX_MASCOT_WIDE_DP)
        } else {
            0
        }
        // 文字可用宽度：宽布局要扣掉头像列和列间距。
        val textWidth = if (wide) {
            (contentW - fitMax - COLUMN_GAP_DP).coerceAtLeast(1)
        } else {
            contentW
        }
        // When the title is empty, a sample string is measured instead, so the line height never
        // comes out as 0 and the later divisions stay well defined.
        val titleLineH = WelvoVelWidgetRenderer.textHeightDp(context, textSp, title.ifEmpty { "漢Ag" })
        // A task title may take up to 2 lines, because the time row sits below it; a line with no
        // task may take up to 3.
        val titleLines = if (next != null) 2 else 3
        val titleToWrap = title.ifEmpty { "漢" }
        // The title is wrapped at the text column width; the line count is then clamped to the 2-
        // or 3-line cap above.
        val fittedTitleLines = min(
            titleLines,
            WelvoVelWidgetRenderer.textLines(context, titleToWrap, textSp, textWidth),
        )
        // The time row costs no height when there is no task, so fit and the wide loop never
        // reserve space for it.
        val timeLineH: Int = if (time.isNotEmpty()) {
            WelvoVelWidgetRenderer.textHeightDp(context, TIME_SP, time)
        } else {
            0
        }
        var fit: Fit
        if (large) {
            // 大尺寸：头像边长取宽度的三分之一，限制在 40..104dp。
            fit = Fit(min(104, (width / 3).coerceAtLeast(MIN_MASCOT_DP)), 2, timeLineH > 0)
        } else if (wide) {
            // 宽布局：头像独占左列；右列依次是连胜徽章、标题、时间，放不下时先减标题行，再隐藏时间。
            val streakRowH = if (hasStreak) {
                // The extra 12 dp covers the badge's frame above and below the digits.
                WelvoVelWidgetRenderer.textHeightDp(context, STREAK_SP, streakText) + 12
            } else {
                0
            }
            var lines = fittedTitleLines
            var showTime = timeLineH > 0
            // This is a local function, so each check reads the current lines and showTime after
            // the loop changes them.
            fun columnHeight(): Int = streakRowH + lines * titleLineH + (if (showTime) timeLineH else 0)
            while (columnHeight() > contentH && lines > 1) lines--
            if (columnHeight() > contentH && showTime) showTime = false
            // The mascot column does not depend on the text budget: it is either fitMax or hidden
            // when fitMax is under 40.
            fit = Fit(if (fitMax < MIN_MASCOT_DP) 0 else fitMax, lines, showTime)
        } else {
            // With a badge shown, the mascot may use the content width minus the badge and 4 dp;
            // if that goes negative, fit returns 0 and the mascot is hidden.
            val maxMascot = min(
                MAX_MASCOT_DP,
                if (hasStreak) contentW - streakBadgeWidth - 4 else contentW,
            )
            fit = this.fit(
                contentH, titleLineH,
                fittedTitleLines.coerceAtMost(2), timeLineH, maxMascot,
            )
            if (next == null) {
                // 无任务时没有时间行：先给头像留出最小边，再按剩余高度放尽量多的台词行。
                val maxLines =
                    (((contentH - TEXT_GAP_DP - MIN_MASCOT_DP) / titleLineH.coerceAtLeast(1))
                        .coerceIn(1, fittedTitleLines.coerceAtLeast(1)))
                val mascot = min(contentH - TEXT_GAP_DP - titleLineH * maxLines, maxMascot)
                fit = Fit(if (mascot < MIN_MASCOT_DP) 0 else mascot, maxLines, false)
            }
        }

        // The mascot is hidden whenever the chosen edge is 0, and its image and click are then
        // left unset for this render.
        views.setViewVisibility(
            R.id.tm_xs_mascot,
            if (fit.mascot > 0) View.VISIBLE else View.GONE,
        )
        if (fit.mascot > 0) {
            // 有自定义头像时显示圆形裁剪后的位图；没有或解码失败时按表情画内置形象。
            val decodedAvatar = if (state.signedIn) {
                decodeCircularAvatarBitmap(state.assistantAvatarBase64)
            } else {
                null
            }
            // The fallback drawable only separates cheerful looks from the rest; every other look
            // uses the plain mascot drawable.
            val resolvedFallbackDrawable = if (look == "happy" || look == "excited") {
                R.drawable.tm_widget_xiaoshi_happy
            } else {
                R.drawable.tm_widget_xiaoshi
            }
            // A decoded custom avatar replaces the drawn mascot completely, so look, outfit and
            // egg have no visible effect while it is present.
            if (decodedAvatar != null) {
                views.setImageViewBitmap(R.id.tm_xs_mascot, decodedAvatar)
            } else {
                XiaoShiWidgetArt.setLook(
                    context,
                    views,
                    R.id.tm_xs_mascot,
                    look,
                    false,
                    fallback = resolvedFallbackDrawable,
                    outfit = state.xiaoshiOutfit,
                    sizeDp = fit.mascot,
                    live = if (state.signedIn) xiaoshiLive else null,
                    nowMs = now,
                    explicitPose = easterEgg,
                    lastInteractionEpoch = uiState.lastInteractionEpoch,
                    riskOverride = effectiveRisk,
                    easterEggOverride = effectiveEgg,
                )
            }
            if (state.signedIn) {
                views.setOnClickPendingIntent(
                    R.id.tm_xs_mascot,
                    WelvoVelWidgetRenderer.pokeXiaoShi(context, state.ownerId),
                )
            }
            // Max width and height both take the fitted edge in pixels, which keeps the mascot
            // square and within the dp budget computed above.
            views.setInt(R.id.tm_xs_mascot, "setMaxHeight", dp(context, fit.mascot))
            views.setInt(R.id.tm_xs_mascot, "setMaxWidth", dp(context, fit.mascot))
        }

        val hasTask = next != null
        views.setViewVisibility(R.id.tm_xs_title, if (hasTask) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tm_xs_line, if (hasTask) View.GONE else View.VISIBLE)
        // Normal and overdue time views are toggled opposite to each other, and both are hidden
        // when fit dropped the time, so at most one shows.
        views.setViewVisibility(
            R.id.tm_xs_time,
            if (hasTask && fit.showTime && !nextOverdue) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.tm_xs_time_overdue,
            if (hasTask && fit.showTime && nextOverdue) View.VISIBLE else View.GONE,
        )
        // Only the visible text view gets text and a line cap; the hidden one keeps whatever it
        // had, which is harmless because it is GONE.
        if (next != null) {
            views.setTextViewText(R.id.tm_xs_title, next.title)
            views.setInt(R.id.tm_xs_title, "setMaxLines", fit.titleLines)
            views.setTextViewText(R.id.tm_xs_time, time)
            views.setTextViewText(R.id.tm_xs_time_overdue, time)
        } else {
            views.setTextViewText(R.id.tm_xs_line, title)
            views.setInt(R.id.tm_xs_line, "setMaxLines", fit.titleLines)
        }
        // Large extras run after the shared views are bound, and they only touch views that exist
        // in the large layout.
        if (large) bindLargeExtras(context, views, state, summary, now, effectiveRisk, effectiveEgg)

        // The description joins assistant name, title or line, task time and streak text with
        // commas, skipping empty parts; signed out it holds only the signed-out line.
        val description = listOfNotNull(
            state.assistantName?.takeIf { state.signedIn && it.isNotBlank() },
            title.takeIf { it.isNotEmpty() },
            time.takeIf { hasTask && it.isNotEmpty() },
            streakAccessibility,
        ).joinToString(", ")
        views.setContentDescription(android.R.id.background, description)
        return views
    }

    /**
     * Binds the views found only in the large layout: name, poke button, day-80 milestone, streak
     * risk pill, meta line and up to four pending task rows.
     */
    private fun bindLargeExtras(
        context: Context, views: RemoteViews, state: WidgetState,
        summary: TodaySummary, now: Long,
        effectiveRisk: String,
        effectiveEgg: String?,
    ) {
        val xiaoshiLive = if (state.signedIn) state.xiaoshiLive else null
        // Name order: the live custom name, then the signed-in assistant name, then the bundled
        // default string; blank values are skipped.
        val displayName = xiaoshiLive?.customName?.takeIf { it.isNotBlank() }
            ?: state.assistantName?.takeIf { state.signedIn && it.isNotBlank() }
            ?: context.getString(R.string.tm_widget_xiaoshi_name)
        views.setTextViewText(R.id.tm_xs_name, displayName)
        views.setViewVisibility(R.id.tm_xs_poke, if (state.signedIn) View.VISIBLE else View.GONE)
        if (state.signedIn) {
            views.setOnClickPendingIntent(
                R.id.tm_xs_poke,
                WelvoVelWidgetRenderer.pokeXiaoShi(context, state.ownerId),
            )
        }
        val milestone = xiaoshiLive?.streakMilestone
        // The milestone shows either when the server marks day80 or when the live streak day is
        // already 80 or more.
        val hasDay80 = state.signedIn &&
            (milestone == "day80" || (xiaoshiLive?.streakDay ?: 0) >= 80)
        views.setViewVisibility(
            R.id.tm_xs_milestone,
            if (hasDay80) View.VISIBLE else View.GONE,
        )
        if (hasDay80) {
            views.setTextViewText(R.id.tm_xs_milestone, context.getString(R.string.tm_widget_streak_day80))
        }
        // "safe" is the only value that hides the pill; any other value, including unknown ones,
        // shows it with the warn background.
        val hasRiskPill = state.signedIn && effectiveRisk != "safe"
        views.setViewVisibility(R.id.tm_xs_risk_pill, if (hasRiskPill) View.VISIBLE else View.GONE)
        if (hasRiskPill) {
            // Exactly one of the warn, panic, frozen and broken labels is made visible for the
            // known values; an unknown value shows the pill with no label.
            val riskPillBg = when (effectiveRisk) {
                "broken" -> R.drawable.tm_widget_xiaoshi_streak_panic
                "panic15m" -> R.drawable.tm_widget_xiaoshi_streak_panic
                "frozenSaved" -> R.drawable.tm_widget_xiaoshi_streak_frozen
                "warn6h", "warn3h", "warn1h" -> R.drawable.tm_widget_xiaoshi_streak_warn
                else -> R.drawable.tm_widget_xiaoshi_streak_warn
            }
            views.setInt(R.id.tm_xs_risk_pill, "setBackgroundResource", riskPillBg)
            views.setViewVisibility(
                R.id.tm_xs_risk_warn,
                if (effectiveRisk in setOf("warn6h", "warn3h", "warn1h")) View.VISIBLE else View.GONE,
            )
            views.setViewVisibility(R.id.tm_xs_risk_panic, if (effectiveRisk == "panic15m") View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_xs_risk_frozen, if (effectiveRisk == "frozenSaved") View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_xs_risk_broken, if (effectiveRisk == "broken") View.VISIBLE else View.GONE)
        }
        // The low-battery hint beats the first-week cookie hint; for streak day 3 outside low
        // battery, the meta reads the hint followed by " · 🍪 #3".
        val metaText = when {
            !state.signedIn -> ""
            effectiveEgg == "lowBatteryCable" -> context.getString(R.string.tm_widget_low_battery)
            xiaoshiLive != null && xiaoshiLive.streakDay in 1..7 ->
                context.getString(R.string.tm_widget_cookie_week_hint) +
                    " · 🍪 #" + xiaoshiLive.streakDay
            else -> ""
        }
        views.setViewVisibility(R.id.tm_xs_stage_meta, if (metaText.isNotEmpty()) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.tm_xs_stage_meta, metaText)
        // Rows are cleared before adding, because RemoteViews.addView appends, and repeated
        // renders would otherwise stack duplicate rows.
        views.removeAllViews(R.id.tm_xs_rows)
        // The rows list only pending tasks, at most 4, each with its own time text computed
        // against the same now.
        if (state.signedIn && summary.pending.isNotEmpty()) {
            val rowLayout = WelvoVelWidgetRenderer.TodayLayout(
                showDuration = false,
                titleLines = 1,
                rowMinHeightDp = 48,
                maxRows = 4,
                showChecks = false,
            )
            summary.pending.take(4).forEach { task ->
                val timeText = WelvoVelWidgetRenderer.taskTimeText(context, state.locale, task, now)
                views.addView(
                    R.id.tm_xs_rows,
                    WelvoVelWidgetRenderer.taskRow(
                        context,
                        state,
                        task,
                        now,
                        rowLayout,
                        showChecks = true,
                        timeText = timeText,
                    ),
                )
            }
        }
    }

    /**
     * Result of sizing: mascot edge in dp (0 means hidden), the number of title lines to allow,
     * and whether the time row fits.
     */
    internal data class Fit(val mascot: Int, val titleLines: Int, val showTime: Boolean)

    /**
     * Sizing gives up text before the mascot minimum: it first drops to one title line, then drops
     * the time, and only then may the mascot fall below 40 and be hidden.
     */
    internal fun fit(
        available: Int,
        titleHeight: Int,
        titleLines: Int,
        timeHeight: Int,
        maxMascot: Int,
    ): Fit {
        /**
         * Height used by the text block below the mascot: gap, optional time row, and title lines.
         */
        fun block(showTime: Boolean, lines: Int) =
            TEXT_GAP_DP + timeHeight * (if (showTime) 1 else 0) + titleHeight * lines
        var lines = titleLines.coerceIn(1, 2)
        var showTime = timeHeight > 0
        /**
         * Example: available 90, title 20, time 18 and 2 lines give block 64 and 26 left, under
         * 40, so one line: block 44, and 46 remains.
         */
        if (available - block(showTime, lines) < MIN_MASCOT_DP && lines > 1) lines--
        if (available - block(showTime, lines) < MIN_MASCOT_DP && showTime) showTime = false
        /**
         * Example: available 70 with 1 line and time has 26 left, so the time is dropped: block 26
         * leaves 44. At available 60 the 34 left hides the mascot.
         */
        val mascot = min(available - block(showTime, lines), maxMascot)
        return Fit(if (mascot < MIN_MASCOT_DP) 0 else mascot, lines, showTime)
    }

    /** 把风险时间切片 + 手动 risk 合并成最终 streakRisk。
     *   - 00:00-17:59: 永远 safe（除非手动设成 broken / frozenSaved 永久事件）
     *   - 18:00-20:59: warn6h (6h 前预警)
     *   - 21:00-22:59: warn3h (3h 前预警)
     *   - 23:00-23:44: warn1h (1h 前预警)
     *   - 23:45-23:59: panic15m (剩 15min 恐慌)
     *   - frozenSaved / broken 手动事件：永久覆盖（无时间限制）
     *   - todayDone=true 或还没有连胜时是 safe
     */
    internal fun effectiveStreakRisk(
        live: WidgetXiaoShiLive?,
        todayDone: Boolean,
        nowMs: Long,
    ): String {
        // Without live data there is no streak, so the risk is never raised.
        if (live == null) return "safe"
        // 手动 broken / frozenSaved 事件永久覆盖
        if (live.streakRisk == "broken" || live.streakRisk == "frozenSaved") {
            return live.streakRisk
        }
        // The broken and frozenSaved checks come before this, so they still show even after today
        // is done.
        if (todayDone || live.streakDay <= 0) return "safe"
        // Hours left until the next day's start from WidgetSchedule.startOfDay with offsetDays 1,
        // as a fraction.
        val hoursUntilMidnight = (
            WidgetSchedule.startOfDay(nowMs, plusDays = 1) - nowMs
            ) / 3_600_000.0
        // Tiers are inclusive at their upper edge: 22:30 leaves 1.5 h, giving warn3h; 21:00 leaves
        // exactly 3.0, also warn3h; 23:45 leaves 0.25, giving panic15m.
        return when {
            hoursUntilMidnight <= 0.25 -> "panic15m"
            hoursUntilMidnight <= 1.0 -> "warn1h"
            hoursUntilMidnight <= 3.0 -> "warn3h"
            hoursUntilMidnight <= 6.0 -> "warn6h"
            else -> "safe"
        }
    }

    /**
     * Returns the next moment when effectiveStreakRisk would change tier, or Long.MAX_VALUE when
     * no change is due today.
     */
    internal fun streakRiskBoundary(
        live: WidgetXiaoShiLive?,
        todayDone: Boolean,
        nowMs: Long,
    ): Long {
        // The early returns match the cases where effectiveStreakRisk does not depend on the time
        // of day.
        if (live == null || live.streakDay <= 0 || todayDone) return Long.MAX_VALUE
        if (live.streakRisk == "broken" || live.streakRisk == "frozenSaved") return Long.MAX_VALUE
        val today = WidgetSchedule.startOfDay(nowMs)
        // Thresholds sit one second past 18:00, 21:00, 23:00 and 23:45, so a refresh at the
        // returned time already falls inside the new tier. After 23:45:01 none is left and
        // MAX_VALUE is returned.
        return listOf(18 to 0, 21 to 0, 23 to 0, 23 to 45).map { (hour, minute) ->
            Calendar.getInstance().apply {
                timeInMillis = today
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 1)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }.firstOrNull { it > nowMs } ?: Long.MAX_VALUE
    }

    /** 读取电池状态。BATTERY_CHANGED 是 sticky 广播（无需动态注册即可一次性读）。 */
    internal fun readBatteryState(context: Context): Pair<Int, Boolean>? {
        // Registering a null receiver only returns the current sticky intent; nothing stays
        // registered.
        return try {
            val intent = context.applicationContext.registerReceiver(
                null,
                android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED),
            )
            intent?.let {
                val level = it.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                // Missing or invalid extras give null, not a guessed percentage.
                if (level < 0 || scale <= 0) return null
                // Integer percent: level 7 of scale 50 gives 14, and level 45 of 100 gives 45.
                val percent = level * 100 / scale
                val status = it.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, so it never triggers the low-battery egg.
                val isCharging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == android.os.BatteryManager.BATTERY_STATUS_FULL
                percent to isCharging
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * 合并交互、闲置阶段、连胜风险与 livePose，得出最终表情。
     * 优先级：喂饼干 > 戳戳 > 闲置阶段 > 连胜风险 > livePose > baseLook。
     */
    internal fun resolveLiveLook(
        baseLook: String,
        live: WidgetXiaoShiLive?,
        nowMs: Long,
        lastInteractionEpoch: Long = 0L,
        cookieFeedCount: Int = 0,
        pokeCount: Int = 0,
        riskOverride: String? = null,
    ): String {
        // 用户正在交互 cookie：happy / excited 最响
        if (cookieFeedCount > 0) {
            // Three or more cookies give "excited", one or two give "happy". Cookies are checked
            // before pokes, so feeding hides poke looks.
            return if (cookieFeedCount >= 3) "excited" else "happy"
        }
        // The dizzy look needs eggs not disabled by the server; with eggs off, poke counts of 5
        // and above cycle through the pool instead.
        if (pokeCount >= 5 && (live == null || live.easterEggsEnabled)) return "concerned"
        if (pokeCount > 0) {
            // The pool cycles: pokes 1 to 4 give excited, happy, thinking, idle, and then
            // pokeCount 5 wraps back to "excited" through index 0.
            val pool = listOf("excited", "happy", "thinking", "idle")
            return pool[(pokeCount - 1) % pool.size]
        }
        // 闲置阶段：离开越久表情越低落；没有 live 数据时直接用 baseLook。
        val stage = if (live != null) {
            XiaoShiAbsenceDecay.resolve(
                live,
                nowMs,
                lastInteractionEpoch = lastInteractionEpoch,
            )
        } else {
            return baseLook
        }
        when (stage) {
            XiaoShiAbsenceDecay.CARDBOARD_BOX -> return "sad"
            XiaoShiAbsenceDecay.COBWEB_GHOST -> return "sad"
            XiaoShiAbsenceDecay.MUSHROOM_SULKING -> return "concerned"
            XiaoShiAbsenceDecay.PEEKING -> return "thinking"
            XiaoShiAbsenceDecay.ACTIVE -> { /* fallthrough */ }
        }
        // 连胜风险优先，其次 livePose：
        return when (riskOverride ?: live?.streakRisk) {
            "panic15m" -> "sad"
            "broken" -> "sad"
            "frozenSaved" -> "happy"
            "warn1h", "warn3h", "warn6h" -> "alert"
            else -> when (live?.livePose) {
                "celebrate", "streakLegend" -> "excited"
                "goodnightBlanket" -> "sleepy"
                else -> baseLook
            }
        }
    }

    /** 彩蛋优先级：
     *  0. 云端关闭彩蛋（easterEggsEnabled=false）→ 无彩蛋
     *  1. poke ≥5 头晕（用户主动摸，最强信号）
     *  2. cookieFeed ≥3 块 → 过饱
     *  3. 云端 easterEgg 为 combo10Aura / periodCareWarmth 时直接显示
     *  4. 本地电量 ≤15% 且未充电 → lowBatteryCable
     *  5. 其余沿用云端 easterEgg
     */
    internal fun effectiveEasterEgg(
        live: WidgetXiaoShiLive?,
        battery: Pair<Int, Boolean>?,
        cookieFeedCount: Int = 0,
        pokeCount: Int = 0,
    ): String? {
        // The server switch turns off every egg, including poke, cookie and battery eggs.
        if (live != null && !live.easterEggsEnabled) return null
        if (pokeCount >= 5) return "poked5Dizzy"
        if (cookieFeedCount >= 3) return "overfedChubbyBall"
        return when {
            // These two server eggs win over the low-battery egg; any other server egg loses to
            // it.
            live?.easterEgg == "combo10Aura" || live?.easterEgg == "periodCareWarmth" ->
                live?.easterEgg
            // The battery pair is percent then charging, so 15 % on battery gives
            // "lowBatteryCable", while 15 % while charging falls through to the server egg.
            battery != null && battery.first <= 15 && !battery.second -> "lowBatteryCable"
            else -> live?.easterEgg
        }
    }

    /**
     * 解码 base64 头像，缩放成边长不超过 120px 的正方形并裁成圆形。
     * 字符串为空、过长或解码失败时返回 null。
     */
    private fun decodeCircularAvatarBitmap(base64: String?): Bitmap? {
        // Null or blank input is treated as "no avatar", so the caller draws the built-in mascot.
        if (base64 == null || base64.isBlank()) return null
        // 闸门：base64 字符串本身不应大于 56 KB（≈ 42 KB 二进制）。
        if (base64.length > 56_000) return null
        return try {
            val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // The edge is the shorter source side capped at 120 px: a 300×200 source gives 120,
            // and an 80×100 source gives 80.
            val target = minOf(120, minOf(src.width, src.height)).coerceAtLeast(1)
            // The centred square of the source is scaled, so a photo that is not square keeps its
            // proportions.
            val side = minOf(src.width, src.height)
            val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
            // createScaledBitmap may return the same object when no scaling is needed, so the
            // source is recycled only when a new bitmap came back.
            val scaled = Bitmap.createScaledBitmap(square, target, target, true).also {
                if (it !== src) src.recycle()
                if (it !== square && square !== src) square.recycle()
            }
            val out = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val radius = target / 2f
            // The opaque circle is drawn first, so SRC_IN then keeps avatar pixels only where the
            // circle is; drawing in the other order would not clip.
            canvas.drawCircle(radius, radius, radius, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(scaled, 0f, 0f, paint)
            // The scaled copy is no longer needed after it is drawn into out, which is the only
            // bitmap handed to RemoteViews.
            scaled.recycle()
            out
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Converts dp to pixels by truncation; for example 56 dp at density 2.75 gives 154 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
