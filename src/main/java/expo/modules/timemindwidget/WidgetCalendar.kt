package expo.modules.timemindwidget

import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Date helpers shared by the calendar widgets.
 */
internal object WidgetCalendar {
    /** Localized day-of-month digits for headers and visual sizing checks. */
    fun dayNumber(time: Long, locale: Locale): String {
        val digits = NumberFormat.getIntegerInstance(locale)
        // Locale.US fixes a Gregorian calendar. Only the digit formatting above follows the given
        // locale.
        val calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US).apply {
            timeInMillis = time
        }
        return digits.format(calendar[Calendar.DAY_OF_MONTH])
    }

    /** Local `yyyy-MM-dd` key for a timestamp. */
    fun dateKey(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US)
        }.format(Date(time))

    /** Accepts only strict, fully consumed `yyyy-MM-dd` Gregorian keys. */
    fun parseDayKey(key: String): Long? {
        // The regex comes first because SimpleDateFormat alone also accepts short fields such as
        // 2024-1-5.
        if (!key.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) return null
        val position = ParsePosition(0)
        val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US)
            // Non-lenient parsing rejects impossible dates such as 2024-02-30 instead of rolling
            // them into March.
            isLenient = false
        }.runCatching { parse(key, position) }
            .getOrNull()
            ?.takeIf { position.index == key.length }
        return parsed?.time
    }

    /** 7 consecutive local dates beginning at the requested first weekday (0 = Sunday). */
    fun weekDates(now: Long, firstWeekday: Int): List<Long> {
        val calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            val currentWeekday = get(Calendar.DAY_OF_WEEK)
            // Out-of-range values are clamped to Sunday or Saturday.
            val requestedWeekday = firstWeekday.coerceIn(0, 6)
            // Example: Wednesday is DAY_OF_WEEK 4. With Monday (1) first, (4-1-1+7)%7 = 2 days
            // back.
            add(Calendar.DAY_OF_YEAR, -((currentWeekday - 1 - requestedWeekday + 7) % 7))
        }
        return (0..6).map { offset ->
            (calendar.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
            }.timeInMillis
        }
    }

    /** True only when the snapshot owns data for every requested calendar day. */
    fun coversWeek(days: List<WidgetCalendarDay>?, dates: List<Long>): Boolean {
        // A null list never counts as covering the week.
        if (days == null) return false
        val availableKeys = days.mapTo(hashSetOf()) { it.dateKey }
        // Keys use the same local yyyy-MM-dd form that the snapshot days carry.
        return dates.all { dateKey(it) in availableKeys }
    }

    /** Entries that are not yet completed. */
    fun pending(entries: List<WidgetCalendarEntry>): List<WidgetCalendarEntry> =
        entries.filter { !it.isCompleted }
}
