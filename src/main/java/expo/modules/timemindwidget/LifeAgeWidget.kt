/*
 * Builds the remote views for a home-screen age widget, which shows the age in years with eight
 * decimals as flipping frames, a row of per-decade progress cells and a live day line. render
 * either shows a prompt state or measures text to choose a frame size with ageLayout. It then
 * fills the flipper with precomputed frames from ageFrames and binds the decade cells through
 * decades and walkerLevel. nextRefresh decides when the next render is due. The object keeps no
 * state between calls, so every render reads the WidgetState and time it is given.
 */
package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil

/** 「人生时钟」年龄视图:标题 / 翻页年龄数字(整数 + 小数 + 单位)/ 十年格进度条 / 天数行。
 *  整个面板点按 → 打开人生时钟设置(未登录则打开 App)。 */
object LifeAgeWidget {
    // 天数行字号档位:依次尝试,放不下时退回只显示天数。
    val LINE_SIZES = listOf(13f, 12f)

    /**
     * Width of the dot at the start of the day line, subtracted from the width available to that
     * line.
     */
    private const val DOT_DP = 11
    private const val SMALL_PADDING_DP = 12
    /**
     * Widest time string the chronometer can append, so every width test reserves room for it.
     */
    private const val LONGEST_TIME = "23:59:59"
    // 十年格进度条的局部 DP 尺寸
    private const val WALKER_DP = 20
    private const val DECADE_GAP_DP = 3
    private const val DECADE_HEIGHT_DP = 7

    /**
     * One progress cell per decade, indexed in parallel with DECADE_NOW_IDS; both arrays must hold
     * MAX_DECADES ids.
     */
    private val DECADE_IDS = intArrayOf(
        R.id.tm_age_decade_0, R.id.tm_age_decade_1, R.id.tm_age_decade_2,
        R.id.tm_age_decade_3, R.id.tm_age_decade_4, R.id.tm_age_decade_5,
        R.id.tm_age_decade_6, R.id.tm_age_decade_7, R.id.tm_age_decade_8,
        R.id.tm_age_decade_9, R.id.tm_age_decade_10, R.id.tm_age_decade_11,
        R.id.tm_age_decade_12, R.id.tm_age_decade_13, R.id.tm_age_decade_14,
    )
    /**
     * Alternate view for the decade being lived now; for each index, only one of the pair is
     * visible.
     */
    private val DECADE_NOW_IDS = intArrayOf(
        R.id.tm_age_decade_0_now, R.id.tm_age_decade_1_now, R.id.tm_age_decade_2_now,
        R.id.tm_age_decade_3_now, R.id.tm_age_decade_4_now, R.id.tm_age_decade_5_now,
        R.id.tm_age_decade_6_now, R.id.tm_age_decade_7_now, R.id.tm_age_decade_8_now,
        R.id.tm_age_decade_9_now, R.id.tm_age_decade_10_now, R.id.tm_age_decade_11_now,
        R.id.tm_age_decade_12_now, R.id.tm_age_decade_13_now, R.id.tm_age_decade_14_now,
    )

    // 格数 = 寿命 / 10 向上取整,钳在 4..MAX_DECADES(布局里只有 MAX_DECADES 个格子)。
    const val MAX_DECADES = 15

    /**
     * Adding 9 rounds up, so 83 years gives 9 cells, 30 years gives 3 (raised to 4), and 200 gives
     * 20 (capped at 15); negative input counts as 0 and yields 4.
     */
    fun decadeCount(lifespanYears: Int): Int =
        ((lifespanYears.coerceAtLeast(0) + 9) / 10).coerceIn(4, MAX_DECADES)

    // 单格填充档(0..10000)以及是否为当前所在的那一格。
    data class Decade(val level: Int, val current: Boolean)

    /**
     * Spreads overall progress across the cells. With fraction 0.45 and 9 cells, filled is 4.05, so
     * cells 0–3 are full, cell 4 is current at about 500, and the rest are 0.
     */
    fun decades(fraction: Double, count: Int, minLevel: Int = 0): List<Decade> {
        val filled = fraction.coerceIn(0.0, 1.0) * count
        return (0 until count).map { i ->
            val local = (filled - i).coerceIn(0.0, 1.0)
            // An empty cell stays at 0 instead of being raised to minLevel.
            val level = if (local <= 0.0) 0
            else maxOf((local * BAR_MAX).toInt(), minLevel).coerceAtMost(BAR_MAX)
            // A fraction of exactly 1.0 fills every cell and marks none as current.
            Decade(level, current = local > 0.0 && local < 1.0)
        }
    }

    // 进度 0..1 → 游走图标的 1..10000 档位:图标中心钳在两端各留半个图标宽的区间内。
    // 宽度不足一个图标时返回 1。
    fun walkerLevel(fraction: Double, width: Int): Int {
        // Usable track is the width minus one walker icon, e.g. 200 − 20 = 180.
        val trackDp = width - WALKER_DP
        if (trackDp <= 0) return 1
        val w = width.toDouble()
        val progress = fraction.coerceIn(0.0, 1.0)
        // With width 200, fraction 0.5 puts the center at 100, giving (90/180)·10000 = 5000;
        // fraction 0 clamps the center to 10 and comes out at 1.
        val center = (w * progress).coerceIn(WALKER_DP / 2.0, w - WALKER_DP / 2.0)
        return (((center - WALKER_DP / 2.0) / trackDp) * BAR_MAX).toInt().coerceIn(1, BAR_MAX)
    }

    // 绑定各十年格的显隐与填充档,以及游走图标的档位。
    // minLevel 保证刚开始填充的格子至少露出一个格高的宽度。
    private fun bindDecades(views: RemoteViews, fraction: Double, lifespanYears: Int, width: Int) {
        val n = decadeCount(lifespanYears)
        // Per-cell width after the gaps, e.g. width 300 and 9 cells gives (300 − 24)/9 = 30 dp.
        val cellWidth = ((width - (n - 1) * DECADE_GAP_DP) / n).coerceAtLeast(1)
        // minLevel is the share of a cell equal to its height, e.g. 10000·7/30 = 2333, so a cell
        // that has just started shows at least a square.
        val levels = decades(fraction, n, minLevel = (BAR_MAX * DECADE_HEIGHT_DP / cellWidth).coerceAtMost(BAR_MAX))
        for (i in 0 until MAX_DECADES) {
            val decade = levels.getOrNull(i)
            // Cells past the computed count are hidden, so lifespans below 150 years use fewer
            // cells.
            views.setViewVisibility(DECADE_IDS[i], if (decade != null && !decade.current) View.VISIBLE else View.GONE)
            views.setViewVisibility(DECADE_NOW_IDS[i], if (decade != null && decade.current) View.VISIBLE else View.GONE)
            // Progress is set only on whichever view of the pair is visible.
            if (decade != null) views.setProgressBar(if (decade.current) DECADE_NOW_IDS[i] else DECADE_IDS[i], BAR_MAX, decade.level, false)
        }
        views.setProgressBar(R.id.tm_age_walker, BAR_MAX, walkerLevel(fraction, width), false)
    }

    const val PERCENT_DIGITS = 4
    const val AGE_DIGITS = 8

    // 翻页帧序列:每帧间隔 FRAME_INTERVAL_MS,共 FRAME_COUNT 帧。
    const val FRAME_COUNT = 200
    /**
     * 200 frames three seconds apart span 600 s, longer than the 240 s REFRESH_MS.
     */
    const val FRAME_INTERVAL_MS = 3000L
    internal fun frameLayout(size: FrameSize): Int = when (size) {
        FrameSize.STACKED -> R.layout.tm_widget_life_age_frame_stacked
        FrameSize.MEDIUM -> R.layout.tm_widget_life_age_frame
        FrameSize.SMALL -> R.layout.tm_widget_life_age_frame_small
        FrameSize.COMPACT -> R.layout.tm_widget_life_age_frame_compact
    }

    // 仅在已登录、有人生时钟数据、未锁定且桌面上确有此小组件时才安排下一次刷新。
    fun nextRefresh(context: Context, state: WidgetState?, now: Long): Long {
        // Long.MAX_VALUE means no refresh is scheduled.
        if (state == null || !state.signedIn || state.lifeClock == null || LifeClockWidget.isLocked(state)) {
            return Long.MAX_VALUE
        }
        // A failure while querying widget ids counts the same as having no widgets placed.
        if (runCatching { AppWidgetManager.getInstance(context)?.getAppWidgetIds(ComponentName(context, LifeAgeWidgetProvider::class.java)) }.getOrNull().let { it == null || it.isEmpty() }) return Long.MAX_VALUE
        return now + REFRESH_MS
    }

    const val BAR_MAX = 10000

    /**
     * Falls back to a default DecimalFormat when the locale instance is not one. Grouping is off,
     * so the integer part carries no separators.
     */
    fun decimalFormat(locale: Locale, digits: Int): NumberFormat {
        val format = (NumberFormat.getNumberInstance(locale) as? DecimalFormat) ?: DecimalFormat()
        format.isGroupingUsed = false
        format.minimumFractionDigits = digits
        format.maximumFractionDigits = digits
        // The fraction is fixed at digits places, so 8 digits turn 31.5 into "31.50000000".
        format.roundingMode = RoundingMode.HALF_UP
        return format
    }

    // 按区域小数点拆成整数部分与(含小数点的)小数部分。
    fun splitDecimal(text: String, locale: Locale): Pair<String, String> {
        // Uses the separator of the same locale-specific format that produced the text, so the
        // split matches the formatting.
        val separator = (NumberFormat.getNumberInstance(locale) as? DecimalFormat)?.decimalFormatSymbols?.decimalSeparator
            ?: DecimalFormatSymbols.getInstance(locale).decimalSeparator
        // "31.50000000" splits into "31" and ".50000000". A comma locale splits at the comma, and
        // text without a separator returns an empty fraction.
        val i = text.indexOf(separator)
        if (i < 0) return text to ""
        return text.substring(0, i) to text.substring(i)
    }

    /**
     * Frame i is the age at start + i·3000 ms, so the flipper advances in real time without
     * re-rendering.
     */
    fun ageFrames(age: PreciseAge, start: Long, count: Int = FRAME_COUNT): List<Double> =
        (0 until count).map { age.yearsAt(it * FRAME_INTERVAL_MS + start) }

    // Chronometer 格式串:标签里的 % 需转义,%s 处显示当天时间。
    fun chronometerFormat(dayLabel: String): String = dayLabel.replace("%", "%%") + " · %s"

    // 有前缀时尝试「前缀 · 天数」,按 LINE_SIZES 找第一个放得下最长时间的字号;否则只显示天数。
    internal fun lineLabel(prefix: String?, dayLabel: String, fits: (String, Float) -> Boolean): Pair<String, Float> {
        // A null or blank prefix skips straight to the day label alone.
        if (!prefix.isNullOrBlank()) {
            val text = "$prefix · $dayLabel"
            // Each size is tested with the time appended, because the chronometer adds it after
            // the label.
            val size = LINE_SIZES.firstOrNull { fits("$text · $LONGEST_TIME", it) }
            if (size != null) return text to size
        }
        // This fallback is not measured; it simply takes the first size, 13.
        return dayLabel to LINE_SIZES.first()
    }

    /**
     * 41.5 years of an 83-year lifespan gives 5000.
     */
    fun barProgress(years: Double, lifespanYears: Int): Int =
        ((years / lifespanYears) * BAR_MAX).toInt().coerceIn(0, BAR_MAX)

    const val REFRESH_MS = 240_000L

    // 依次尝试各帧尺寸;都放不下时用最后一档,再按 行 → 条 → 标题 的顺序取舍。
    internal fun ageLayout(
        contentHeight: Int,
        sizes: List<Pair<FrameSize, Int>>,
        headerHeight: Int,
        barHeight: Int,
        lineHeight: Int,
        lineOptional: Boolean = false,
    ): AgeLayout {
        // The first pass prefers a larger frame without the line over a smaller frame with it;
        // header and bar are kept together here.
        if (lineOptional) {
            for ((size, frameHeight) in sizes) {
                val base = frameHeight + headerHeight + barHeight
                if (base + lineHeight <= contentHeight) return AgeLayout(size, true, true, true)
                if (base <= contentHeight) return AgeLayout(size, true, true, false)
            }
        }
        // Takes the first size, in candidate order, that fits frame, header, bar and line
        // together.
        val full = sizes.firstOrNull { it.second + headerHeight + barHeight + lineHeight <= contentHeight }
        if (full != null) return AgeLayout(full.first, true, true, true)
        // Nothing fits completely, so the last and smallest size is used and extras are added
        // greedily.
        val (size, frameHeight) = sizes.last()
        var used = frameHeight
        // Counts the extra only when it fits, so later extras see the reduced space.
        fun fits(extra: Int): Boolean {
            val ok = used + extra <= contentHeight
            if (ok) used += extra
            return ok
        }
        val showLine = fits(lineHeight)
        val showBar = fits(barHeight)
        val showHeader = fits(headerHeight)
        return AgeLayout(size, showHeader, showBar, showLine)
    }

    /**
     * The view tree depends on size: 250 dp or more of height uses the large layout, otherwise
     * width picks medium or small.
     */
    fun render(context: Context, state: WidgetState, width: Int, height: Int, now: Long): RemoteViews {
        val medium = LifeClockWidget.isMedium(width)
        val large = height >= 250
        val layoutId = when {
            large -> R.layout.tm_widget_life_age_large
            medium -> R.layout.tm_widget_life_age_medium
            else -> R.layout.tm_widget_life_age_small
        }
        val views = RemoteViews(context.packageName, layoutId)
        val labels = state.lifeClockLabels
        val title = labels["ageTitle"]
        views.setTextViewText(R.id.tm_age_label, title)
        views.setOnClickPendingIntent(
            android.R.id.background,
            if (state.signedIn) WelvoVelWidgetRenderer.deepLink(context, LifeClockWidget.SETTINGS_URL)
            else WelvoVelWidgetRenderer.openApp(context),
        )

        val settings = state.lifeClock
        // A locked or signed-out state shows no age even when data exists.
        val age = if (state.signedIn && settings != null && !LifeClockWidget.isLocked(state)) {
            LifeClock.preciseAge(settings.birthDate, now)
        } else null

        // Prompt state: the age views are hidden and a hint plus static face image is shown
        // instead, then the method returns early.
        if (settings == null || age == null) {
            val hint = LifeClockWidget.promptText(state)
            setVisible(views, R.id.tm_age_flipper, false)
            setVisible(views, R.id.tm_age_bar, false)
            if (large) setVisible(views, R.id.tm_age_extra, false)
            // 提示态显示静态表情图;未登录时不带实时形象。
            setVisible(views, R.id.tm_age_icon, false)
            setVisible(views, R.id.tm_age_icon_face, true)
            XiaoShiWidgetArt.set(
                context, views, R.id.tm_age_icon_face,
                R.drawable.tm_widget_xiaoshi_face_idle, state.xiaoshiOutfit, 22,
                if (state.signedIn) state.xiaoshiLive else null, now,
            )
            setVisible(views, R.id.tm_age_line, false)
            views.setTextViewText(R.id.tm_age_hint, hint)
            views.setTextColor(
                R.id.tm_age_hint,
                context.getColor(
                    if (state.signedIn) R.color.tm_widget_life_age_title
                    else R.color.tm_widget_text_secondary
                ),
            )
            setVisible(views, R.id.tm_age_hint, true)
            views.setContentDescription(android.R.id.background, "$title, $hint")
            return views
        }

        setVisible(views, R.id.tm_age_hint, false)
        setVisible(views, R.id.tm_age_icon, true)
        setVisible(views, R.id.tm_age_icon_face, false)
        // Padding applies to both sides, hence the doubling.
        val padding = (if (medium) WelvoVelWidgetRenderer.widgetPaddingDp(context) else SMALL_PADDING_DP) * 2
        val contentWidth = (width - padding).coerceAtLeast(0)
        // The large layout reserves 76 dp for its stats section, but the content height never
        // drops below 80.
        val contentHeight = (height - padding - (if (large) 76 else 0)).coerceAtLeast(if (large) 80 else 0)

        val unit = labels["ageUnit"]
        val fmt = decimalFormat(state.locale, AGE_DIGITS)
        val frames = ageFrames(age, now)
        // Only the first frame is measured; later frames are assumed to need the same width.
        val (intText, fractionText) = splitDecimal(fmt.format(frames.first()), state.locale)
        // Used only to detect overtime and for the large stats.
        val reading = LifeClock.compute(settings.birthDate, settings.lifespanYears, LifeClockDate.today(now))
        val overtime = reading is LifeClockReading.Overtime
        val overtimeLine = if (reading is LifeClockReading.Overtime) labels["overtime"] + " · " + labels.format(
            "overtimeYear", "year" to reading.overtimeYear,
        ) else null
        val dayOfLifeLine = labels.format("dayOfLife", "days" to NumberFormat.getIntegerInstance(state.locale).format(age.dayOfLife))

        // 天数行可用宽度要扣掉行首圆点。
        val lineWidth = contentWidth - DOT_DP
        // The fit test uses the tabular-digit measurement below against the width left after the
        // dot.
        val (lineText, lineSp) = lineLabel(overtimeLine, dayOfLifeLine) { text, sp ->
            lineWidthDp(context, text, sp) <= lineWidth
        }
        // The medium layout always reserves one line; other layouts allow up to two lines when the
        // text wraps.
        val lineCount = if (medium) 1
        else WelvoVelWidgetRenderer.textLines(context, "$lineText · $LONGEST_TIME", lineSp, lineWidth).coerceIn(1, 2)
        val lineHeight = WelvoVelWidgetRenderer.textHeightDp(context, lineSp, lineText) * lineCount + (if (medium) 8 else 6)

        val candidates = if (medium) {
            listOf(FrameSize.MEDIUM, FrameSize.SMALL, FrameSize.COMPACT)
        } else {
            listOf(FrameSize.STACKED, FrameSize.SMALL, FrameSize.COMPACT)
        }
        // 按宽度筛出首帧不换行的帧尺寸;都放不下时只留最小档。
        val fitting = candidates.filter { size ->
            if (size == FrameSize.STACKED) {
                // The stacked frame puts integer and unit on one row with a 3 dp gap and the
                // fraction on its own row, so the wider row decides.
                maxOf(
                    WelvoVelWidgetRenderer.textWidthDp(context, intText, size.intSp) + 3 +
                        WelvoVelWidgetRenderer.textWidthDp(context, unit, size.fractionSp),
                    monospaceWidthDp(context, fractionText, size.fractionSp),
                ) <= contentWidth
            } else {
                // Single-row frames measure integer, fraction with a trailing space, and unit at
                // its scaled size. When no candidate fits, only the last one is kept.
                WelvoVelWidgetRenderer.textWidthDp(context, intText, size.intSp) +
                    WelvoVelWidgetRenderer.textWidthDp(context, "$fractionText ", size.fractionSp) +
                    WelvoVelWidgetRenderer.textWidthDp(context, unit, size.fractionSp * size.unitScale) <= contentWidth
            }
        }.ifEmpty { listOf(candidates.last()) }
        // The stacked frame adds the fraction row plus 2 dp to its height.
        val frameHeights = fitting.map { size ->
            val intHeight = WelvoVelWidgetRenderer.textHeightDp(context, size.intSp, intText) + (if (medium) 8 else 6)
            val fractionHeight = if (size == FrameSize.STACKED) {
                WelvoVelWidgetRenderer.textHeightDp(context, size.fractionSp, fractionText) + 2
            } else 0
            size to intHeight + fractionHeight
        }
        // Header height is at least 22 dp. Only the non-medium layouts may drop the line before
        // falling back to a smaller frame.
        val layout = ageLayout(
            contentHeight,
            frameHeights,
            maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, title)),
            if (medium) 24 else 22,
            lineHeight,
            lineOptional = !medium,
        )

        // Clears the frames from any earlier render so they do not pile up in the flipper.
        views.removeAllViews(R.id.tm_age_flipper)
        val frameLayoutId = frameLayout(layout.size)
        // The stacked frame fills separate unit and fraction views; other frames get one
        // span-styled fraction-plus-unit text.
        for (years in frames) {
            val (intPart, fracPart) = splitDecimal(fmt.format(years), state.locale)
            val frame = RemoteViews(context.packageName, frameLayoutId)
            frame.setTextViewText(R.id.tm_age_frame_int, intPart)
            if (layout.size == FrameSize.STACKED) {
                frame.setTextViewText(R.id.tm_age_frame_unit, unit)
                frame.setTextViewText(R.id.tm_age_frame_fraction, fracPart)
            } else {
                frame.setTextViewText(R.id.tm_age_frame_fraction, withUnit(fracPart, unit, layout.size.unitScale))
            }
            views.addView(R.id.tm_age_flipper, frame)
        }
        setVisible(views, R.id.tm_age_flipper, true)
        setVisible(views, R.id.tm_age_header, layout.showHeader)
        // Overtime forces the bar to full; otherwise progress is the first frame's age over the
        // lifespan.
        bindDecades(
            views,
            if (overtime) 1.0 else frames.first() / settings.lifespanYears,
            settings.lifespanYears,
            contentWidth,
        )
        setVisible(views, R.id.tm_age_bar, layout.showBar)
        // The base is moved back by age.msToday, so the counter reads that elapsed time and keeps
        // ticking.
        views.setChronometer(R.id.tm_age_chrono, SystemClock.elapsedRealtime() - age.msToday, chronometerFormat(lineText), true)
        views.setTextViewTextSize(R.id.tm_age_chrono, TypedValue.COMPLEX_UNIT_SP, lineSp)
        setVisible(views, R.id.tm_age_line, layout.showLine)

        // Only the large layout shows the percentage stats and mascot; Invalid readings leave them
        // empty.
        if (large) {
            val lived = when (reading) {
                is LifeClockReading.Running -> labels.format("lived", "percent" to reading.lifePercent)
                is LifeClockReading.Overtime -> labels.format("overtimeYear", "year" to reading.overtimeYear)
                LifeClockReading.Invalid -> ""
            }
            val year = when (reading) {
                is LifeClockReading.Running -> labels.format("year", "percent" to reading.yearPercent)
                is LifeClockReading.Overtime -> labels.format("year", "percent" to reading.yearPercent)
                LifeClockReading.Invalid -> ""
            }
            views.setTextViewText(R.id.tm_age_lived_stat, lived)
            views.setTextViewText(R.id.tm_age_year_stat, year)
            XiaoShiWidgetArt.set(
                context, views, R.id.tm_age_mascot,
                R.drawable.tm_widget_xiaoshi, state.xiaoshiOutfit, 40,
                state.xiaoshiLive, now, null, true, false, "coffee",
            )
            setVisible(views, R.id.tm_age_extra, true)
        }

        // The spoken description uses 4 decimals and skips a missing overtime line.
        views.setContentDescription(
            android.R.id.background,
            listOfNotNull(
                "$title ${decimalFormat(state.locale, PERCENT_DIGITS).format(frames.first())} $unit",
                overtimeLine,
                dayOfLifeLine,
            ).joinToString(", "),
        )
        return views
    }

    /**
     * Measures with tabular numerals so every digit has the same width, then rounds up to whole dp
     * so borderline text counts as not fitting.
     */
    private fun lineWidthDp(context: Context, text: String, sp: Float): Int {
        val metrics = context.resources.displayMetrics
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        paint.fontFeatureSettings = "tnum"
        return ceil(paint.measureText(text) / metrics.density).toInt()
    }

    /**
     * Measures the stacked fraction row in monospace.
     */
    private fun monospaceWidthDp(context: Context, text: String, sp: Float): Int {
        val metrics = context.resources.displayMetrics
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
        paint.typeface = Typeface.MONOSPACE
        return ceil(paint.measureText(text) / metrics.density).toInt()
    }

    // 小数后接单位,单位按 scale 缩放。
    private fun withUnit(fraction: String, unit: String, scale: Float): CharSequence {
        // A blank unit returns the fraction alone, with no trailing space.
        if (unit.isBlank()) return fraction
        val text = SpannableString("$fraction $unit")
        // The span starts at the space, so the space and the unit are both scaled.
        text.setSpan(RelativeSizeSpan(scale), fraction.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    private fun setVisible(views: RemoteViews, id: Int, visible: Boolean) {
        views.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
    }

    data class AgeLayout(
        val size: FrameSize,
        val showHeader: Boolean,
        val showBar: Boolean,
        val showLine: Boolean,
    )

    /**
     * Integer and fraction sizes are in sp; unitScale is relative to the fraction size, e.g.
     * MEDIUM's unit renders at 28·0.5 = 14 sp.
     */
    enum class FrameSize(val intSp: Float, val fractionSp: Float, val unitScale: Float) {
        STACKED(40f, 17f, 1f),
        MEDIUM(46f, 28f, 0.5f),
        SMALL(30f, 18f, 0.62f),
        COMPACT(24f, 15f, 0.7f),
    }
}
