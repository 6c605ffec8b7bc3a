package expo.modules.timemindwidget

import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Pure presentation decisions for the parcel widget, kept out of the provider so the layout and
 * date rules can be checked on their own.
 */
object ParcelWidgetRules {
    const val PARCELS_URL = "welvovel://parcels"

    /**
     * Anchored only at the start, so anything after the minutes or seconds (fraction, offset, zone
     * suffix) is ignored and the time is always read in the given zone.
     */
    private val UNTIL = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2})(?::(\d{2}))?""")

    data class Row(
        val id: String,
        val code: String,
        val place: String,
        val dueText: String?,
        val overdue: Boolean,
        val parcelId: String,
    )

    // Every code of an item becomes its own row. The item's scheduled instant decides overdue;
    // an unparseable `until` never flags overdue.
    fun rows(items: List<WidgetParcel>, now: Long, zone: TimeZone = TimeZone.getDefault()): List<Row> =
        items.flatMap { item ->
            val overdue = untilMillis(item.until, zone)?.let { it <= now } ?: false
            // The index suffix keeps row ids distinct when one item has several codes, e.g. "p1#0"
            // and "p1#1".
            item.codes.mapIndexed { index, code ->
                Row(
                    id = "${item.id}#$index",
                    code = code,
                    place = item.place,
                    dueText = item.dueText,
                    overdue = overdue,
                    parcelId = item.id,
                )
            }
        }

    /**
     * Next moment the widget should re-render: the soonest scheduled instant strictly after [now],
     * plus one second, or null when nothing is pending. Unparseable instants are skipped.
     */
    fun nextRefresh(items: List<WidgetParcel>?, now: Long, zone: TimeZone = TimeZone.getDefault()): Long? =
        (items ?: emptyList())
            .mapNotNull { untilMillis(it.until, zone) }
            .filter { it > now }
            .minOrNull()
            ?.let { it + 1000 }

    /**
     * Epoch millis of the `yyyy-MM-ddTHH:mm` (+ optional `:ss`) prefix of [value], read in [zone].
     * Null when the text doesn't match, a field is out of range, or the date doesn't exist.
     */
    fun untilMillis(value: String?, zone: TimeZone = TimeZone.getDefault()): Long? {
        val match = UNTIL.find(value ?: return null) ?: return null
        // An absent seconds group gives an empty string, so parts[5] is null and seconds default
        // to 0 below.
        val parts = match.groupValues.drop(1).map { it.toIntOrNull() }
        val (year, month, day, hour, minute) = parts.take(5).map { it ?: return null }
        // Seconds aren't range-checked here; the non-lenient calendar rejects bad values and
        // runCatching turns that into null.
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return null
        // Non-lenient, so a day the month doesn't have (e.g. Feb 31) fails instead of rolling over.
        return runCatching {
            GregorianCalendar(zone, Locale.US).apply {
                isLenient = false
                // Clearing zeroes the milliseconds the constructor took from the current time, so
                // results land on whole seconds.
                clear()
                set(year, month - 1, day, hour, minute, parts[5] ?: 0)
            }.timeInMillis
        }.getOrNull()
    }

    fun family(width: Int, height: Int): Family = when {
        // Width is checked first, so a narrow frame is SMALL at any height, e.g. 200×400.
        width < 250 -> Family.SMALL
        height >= 250 -> Family.LARGE
        else -> Family.MEDIUM
    }

    enum class Family { SMALL, MEDIUM, LARGE }

    /** Grid gap between tiles; cell grids use a tighter one. */
    fun gap(style: TileStyle): Int = if (style == TileStyle.CELL) 6 else 8

    /**
     * Height of one tile once the header (when shown, plus its gap) and the gaps between rows are
     * taken out of [contentHeight].
     */
    fun tileHeight(plan: Plan, contentHeight: Int, headerHeight: Int): Int {
        val gap = gap(plan.style)
        // At least one row, so a plan showing nothing doesn't divide by zero.
        val rows = plan.rows.coerceAtLeast(1)
        val headerSpan = if (plan.showHeader) headerHeight + gap else 0
        val avail = contentHeight - headerSpan - (rows - 1) * gap
        // When the header and gaps exceed the content height, the negative space clamps to 0.
        return (avail / rows).coerceAtLeast(0)
    }

    /** How one pickup code renders: its code text size and tile padding. */
    enum class TileStyle(val codeSp: Float, val padding: Int) {
        BIG(38f, 12),
        HERO(30f, 12),
        REGULAR(24f, 12),
        CELL(20f, 6),
    }

    /**
     * Layouts to try for [total] codes, most preferred first; [plan] takes the first that fits.
     * No plan shows more than [total] codes.
     */
    fun candidates(family: Family, total: Int): List<Plan> {
        // No codes means no candidates, and plan() then returns null.
        if (total <= 0) return emptyList()
        fun plan(style: TileStyle, columns: Int, shown: Int) =
            Plan(style, columns, shown.coerceAtMost(total), true)
        return when (family) {
            // A small frame holds a single code.
            Family.SMALL -> listOf(plan(TileStyle.HERO, 1, 1))

            Family.MEDIUM -> when (total) {
                1 -> listOf(plan(TileStyle.HERO, 1, 1))
                2 -> listOf(
                    plan(TileStyle.REGULAR, 2, 2),
                    plan(TileStyle.CELL, 2, 2),
                )
                else -> listOf(
                    plan(TileStyle.CELL, 2, 4),
                    plan(TileStyle.REGULAR, 2, 2),
                    plan(TileStyle.CELL, 2, 2),
                )
            }

            // Up to three codes: one column of big tiles, showing fewer as space shrinks.
            Family.LARGE -> if (total <= 3) {
                (total downTo 1).map { plan(TileStyle.BIG, 1, it) }
            } else {
                // More codes: a two-column grid showing 6, 4 or 2 of them.
                listOf(6, 4, 2).map { plan(TileStyle.REGULAR, 2, it) }
            }
        }
    }

    data class Plan(
        val style: TileStyle,
        val columns: Int,
        val shown: Int,
        val showHeader: Boolean,
    ) {
        /**
         * Ceiling division: 5 codes in 2 columns need 3 rows.
         */
        val rows: Int get() = if (shown <= 0) 0 else (shown + columns - 1) / columns
    }

    /**
     * First candidate whose rows at [minTileHeight] plus the header fit [contentHeight]; otherwise the
     * last candidate, keeping its header only if that still fits.
     */
    fun plan(
        family: Family,
        total: Int,
        contentHeight: Int,
        headerHeight: Int,
        minTileHeight: (TileStyle) -> Int,
    ): Plan? {
        val candidates = candidates(family, total)
        if (candidates.isEmpty()) return null
        fun needed(plan: Plan, header: Boolean): Int {
            val gap = gap(plan.style)
            // A run of rows costs the gaps between them, plus the header and its gap when it shows.
            return plan.rows * minTileHeight(plan.style) + (plan.rows - 1) * gap +
                (if (header) headerHeight + gap else 0)
        }
        candidates.firstOrNull { needed(it, true) <= contentHeight }?.let { return it }
        val last = candidates.last()
        // The fallback is returned even if it doesn't fit without the header; only the header is
        // dropped.
        return last.copy(showHeader = needed(last, true) <= contentHeight)
    }

    /** Largest step of the style's code size, down to 55%, that [fits]; the smallest step when none does. */
    fun codeSp(style: TileStyle, fits: (Float) -> Boolean): Float {
        // For example, BIG (38sp) tries 38, 34.2, 30.4, 26.6, 23.56 and 20.9.
        val sizes = listOf(1f, 0.9f, 0.8f, 0.7f, 0.62f, 0.55f).map { style.codeSp * it }
        return sizes.firstOrNull(fits) ?: sizes.last()
    }
}
