package expo.modules.timemindwidget

import java.text.NumberFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Pure countdown logic for the goal-countdown widget.
 *
 * Everything here is driven by:
 *
 *  - an injected `now` (epoch millis) — never read from the clock directly,
 *  - an injected [TimeZone] — a target date is a *calendar day*, so "how many days left" is
 *    measured on the local calendar rather than in 24-hour windows.
 */
object GoalCountdownRules {

    /** Show the "due soon" accent once this many days or fewer remain. */
    private const val URGENT_DAYS = 3

    /**
     * Parse a `YYYY-MM-DD` day into `(year, month, day)`.
     *
     * A value of any other shape is rejected (returns null) rather than mis-parsed.
     * Calendar validation rejects impossible dates such as 2026-02-31.
     */
    fun parseDay(value: String): Triple<Int, Int, Int>? {
        // The whole string must match, so the split yields exactly three all-digit parts and toInt
        // cannot fail.
        if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
        val (year, month, day) = value.split('-').map { it.toInt() }
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)
        // Non-lenient mode makes out-of-range fields throw instead of rolling over, so 2026-02-31
        // becomes null rather than 2026-03-03.
        calendar.isLenient = false
        calendar.clear()
        return try {
            calendar.set(year, month - 1, day)
            // set() only stores fields, and validation runs when the time is computed, so this
            // read is what throws.
            calendar.timeInMillis // force field validation
            Triple(year, month, day)
        } catch (e: Throwable) {
            null
        }
    }

    /** Midnight of the given calendar day as a key whose difference is a whole number of days. */
    private fun epochDay(year: Int, month: Int, day: Int): Long {
        // Compute on a UTC calendar so the result is exact regardless of where it's evaluated.
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)
        calendar.clear()
        calendar.set(year, month - 1, day)
        // UTC has no DST, so every midnight is an exact multiple of 86,400,000 ms and the division
        // is exact. For example, 1970-01-02 gives 1.
        return calendar.timeInMillis / 86_400_000L
    }

    /**
     * Whole calendar days from [now]'s local day to [dueDate]'s day: 0 = today, 1 = tomorrow,
     * -1 = yesterday, etc. Null when the date is unparsable.
     */
    fun daysLeft(dueDate: String, now: Long, zone: TimeZone = TimeZone.getDefault()): Int? {
        val (dueYear, dueMonth, dueDay) = parseDay(dueDate) ?: return null
        // Fields are read in the given zone, so 23:30 local counts as that local day even when UTC
        // has moved to the next day.
        val today = GregorianCalendar(zone, Locale.US)
        today.timeInMillis = now
        val todayEpoch = epochDay(
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH) + 1,
            today.get(Calendar.DAY_OF_MONTH)
        )
        val dueEpoch = epochDay(dueYear, dueMonth, dueDay)
        return (dueEpoch - todayEpoch).toInt()
    }

    enum class Tone { NORMAL, URGENT, OVERDUE }

    /** A countdown reduced to a translation key, an optional count, and an emphasis tone. */
    data class Countdown(val key: String, val count: Int?, val tone: Tone)

    /**
     * Reduce a day difference to a countdown. Distinct keys — not `{count} days left` with `0` —
     * because "0 days left" is meaningless: the due day itself is its own state.
     */
    fun countdown(daysLeft: Int): Countdown = when {
        daysLeft == 0 -> Countdown("dueToday", null, Tone.URGENT)
        daysLeft == 1 -> Countdown("dueTomorrow", null, Tone.URGENT)
        /**
         * This branch must come before `< 0` so a single day overdue gets its own key instead of
         * "1 days overdue".
         */
        daysLeft == -1 -> Countdown("overdue", null, Tone.OVERDUE)
        daysLeft < 0 -> Countdown("overdueDays", -daysLeft, Tone.OVERDUE)
        else -> Countdown("daysLeft", daysLeft, if (daysLeft <= URGENT_DAYS) Tone.URGENT else Tone.NORMAL)
    }

    /**
     * Apply the configured selection. A configured goal that is no longer in the list falls back
     * to the first goal rather than leaving the widget blank.
     */
    fun select(goals: List<WidgetGoal>, configuredId: String?): WidgetGoal? =
        goals.firstOrNull { configuredId != null && it.id == configuredId } ?: goals.firstOrNull()

    /**
     * A countdown label split around its `{count}` placeholder, so the count can be rendered as
     * its own text element. Labels without `{count}` get no number treatment rather than being
     * split into meaningless fragments.
     */
    data class Text(val before: String, val count: String?, val after: String, val label: String)

    fun text(countdown: Countdown, labels: GoalLabels, locale: Locale): Text {
        val template = labels.get(countdown.key)
        if (countdown.count == null) return Text("", null, "", template)
        // The count is grouped per locale, so 1234 becomes "1,234" in Locale.US.
        val count = NumberFormat.getIntegerInstance(locale).format(countdown.count)
        val marker = "{count}"
        val position = template.indexOf(marker)
        // A template without the marker, such as a translation that drops it, is shown whole with
        // no separate count.
        if (position < 0) return Text("", null, "", template)
        return Text(
            before = template.substring(0, position),
            count = count,
            after = template.substring(position + marker.length),
            label = template.replace(marker, count)
        )
    }
}
