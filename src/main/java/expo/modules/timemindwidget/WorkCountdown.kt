/*
 * Computes the off-work widget's state from the schedule settings. It finds which shift applies on
 * a local calendar day, the instants where that shift starts and ends, the current phase, the days
 * until payday and until the next free day, and today's estimated pay. Day starts come from day()
 * and shift edges from at(), and both pass through firstOccurrence. shiftTypeOn is the one
 * schedule lookup that every other calculation builds on. status and earningsToday check yesterday
 * as well as today, so an overnight shift that ends today is counted.
 */
package expo.modules.timemindwidget

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/** 按排班设置计算下班倒计时状态、发薪日与今日收入估算。 */
object WorkCountdown {

    /**
     * Used as an exact divisor only for UTC dates in epochDay, and as a two-day look-back span in
     * firstOccurrence.
     */
    private const val DAY_MS = 86_400_000L
    /**
     * status checks today plus the next 30 days for a day without a shift; if every one has a
     * shift, restInDays stays null.
     */
    private const val REST_LOOKAHEAD_DAYS = 31

    /** 基于毫秒时刻构造“当地日历日”起点（使用默认时区）。 */
    private fun day(time: Long, plusDays: Int = 0): Calendar {
        val c = Calendar.getInstance()
        c.timeInMillis = time
        val y = c.get(Calendar.YEAR)
        val m = c.get(Calendar.MONTH)
        val d = c.get(Calendar.DAY_OF_MONTH)
        c.clear()
        // The time fields were cleared, so this is local midnight; lenient Calendar rolls a
        // day-of-month overflow, e.g. 31 January with plusDays 1 becomes 1 February.
        c.set(y, m, d + plusDays)
        c.timeInMillis = firstOccurrence(c)
        return c
    }

    /**
     * 夏令时回拨后，同一本地时刻会出现两次；日历算术可能取到第二次。
     * 这里改取该本地时刻的第一次出现。
     */
    private fun firstOccurrence(resolved: Calendar): Long {
        val instant = resolved.timeInMillis
        val tz = resolved.timeZone
        // The offset two days earlier minus the offset now; a positive value means the clocks went
        // back within that span, e.g. +2h then +1h gives a one-hour gap.
        val gap = tz.getOffset(instant - 2 * DAY_MS) - tz.getOffset(instant)
        if (gap <= 0) return instant
        // Stepping back by the gap lands on the earlier instant with the same wall-clock reading
        // if one exists; the field check keeps the original instant when the shifted one shows a
        // different local time.
        val candidate = instant - gap
        val probe = (resolved.clone() as Calendar).apply { timeInMillis = candidate }
        val sameWallClock = listOf(
            Calendar.YEAR,
            Calendar.MONTH,
            Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY,
            Calendar.MINUTE,
        ).all { probe.get(it) == resolved.get(it) }
        return if (sameWallClock) candidate else instant
    }

    /**
     * Turns a minute-of-day into an instant on a day-start calendar; lenient Calendar spreads an
     * oversized MINUTE into hours, so 540 gives 09:00.
     */
    private fun at(day: Calendar, minute: Int): Long {
        val c = day.clone() as Calendar
        c.set(Calendar.MINUTE, minute)
        return firstOccurrence(c)
    }

    /** Calendar.DAY_OF_WEEK（周日=1）→ 0=周日…6=周六。 */
    private fun weekday(day: Calendar): Int = day.get(Calendar.DAY_OF_WEEK) - 1

    /** 以 UTC 构造，确保跨时区稳定的日常步进。 */
    private fun epochDay(day: Calendar): Long {
        // Rebuilding the same date in UTC makes every day exactly DAY_MS long, so the division
        // yields a whole day index, e.g. 1970-01-02 gives 1, unaffected by local DST changes.
        val utc = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        utc.clear()
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        return utc.timeInMillis / DAY_MS
    }

    /** "YYYY-MM-DD"，作为自定义排班的稳定键。 */
    private fun dateKey(day: Calendar): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))

    private fun epochDayOf(millis: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        return epochDay(c)
    }

    /** 两个时刻之间相差的自然日数（按当地时区），不用原始 ms 差。 */
    fun dayDifference(from: Long, to: Long): Int =
        (epochDayOf(to) - epochDayOf(from)).toInt()

    /**
     * 某日生效的班次类型（无则 null）——按日期解析并套用排班模式。
     */
    fun shiftTypeOn(settings: WorkCountdownSettings, dayStart: Calendar): WorkShiftType? {
        // Each mode yields a shift id, except FIXED, which returns directly a shift type built
        // from the fixed start and end minutes when the weekday is listed.
        val id = when (settings.mode) {
            WorkScheduleMode.WEEKLY -> settings.weekly.getOrNull(weekday(dayStart))
            WorkScheduleMode.ROTATION -> {
                // Without an anchor or with an empty rotation, no day has a shift.
                val anchor = settings.rotationStart ?: return null
                if (settings.rotation.isEmpty()) return null
                // Counts days from the anchor and wraps in both directions: with three entries, a
                // day two days before the anchor gives floorMod(-2, 3) = 1.
                val idx = Math.floorMod(epochDay(dayStart) - anchor, settings.rotation.size.toLong()).toInt()
                settings.rotation[idx]
            }
            WorkScheduleMode.CUSTOM -> settings.custom[dateKey(dayStart)]
            WorkScheduleMode.FIXED -> if (weekday(dayStart) in settings.workdays) {
                return WorkShiftType("", "", settings.startMinutes, settings.endMinutes)
            } else {
                return null
            }
        }.orEmpty()
        // A missing or empty id means no shift; an id that matches no defined shift also yields
        // null.
        if (id.isEmpty()) return null
        return settings.shifts.firstOrNull { it.id == id }
    }

    /** 由 [dayStart] 当天开始（若为跨夜班则延伸到次日结束）的班次，没有上班则 null。 */
    fun shiftStartingOn(settings: WorkCountdownSettings, dayStart: Calendar): WorkShift? {
        val shift = shiftTypeOn(settings, dayStart) ?: return null
        val start = at(dayStart, shift.startMinutes)
        val endDay = if (shift.overnight) (dayStart.clone() as Calendar).apply { add(Calendar.DATE, 1) } else dayStart
        var end = at(endDay, shift.endMinutes)
        // If the wall-clock end resolves at or before the start, the end is rebuilt from the
        // minute difference, adding 1440 for overnight shifts; 22:00 (1320) to 06:00 (360) gives
        // 1800 - 1320 = 480 minutes after the start.
        if (end <= start) {
            val effectiveEnd = if (shift.overnight) shift.endMinutes + 1440 else shift.endMinutes
            end = start + (effectiveEnd - shift.startMinutes) * 60_000L
        }
        return WorkShift(start, end)
    }

    /** 某年某月有多少个上班日。 */
    internal fun workdaysInMonth(settings: WorkCountdownSettings, year: Int, month: Int): Int {
        // Month is zero-based like Calendar.MONTH and the default time zone applies; each day is
        // tested with shiftTypeOn, so the count follows whichever schedule mode is active.
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(year, month, 1)
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        var count = 0
        for (day in 1..daysInMonth) {
            cal.set(Calendar.DAY_OF_MONTH, day)
            if (shiftTypeOn(settings, cal) != null) count++
        }
        return count
    }

    /**
     * 估算今天累计收入。未配置月薪或币种返回 null；今天无上班返回 0。
     * 日薪 = 月薪 ÷ 当月上班日数，按班次已过时长线性折算。
     */
    fun earningsToday(settings: WorkCountdownSettings, now: Long): Double? {
        val salary = settings.monthlySalary ?: return null
        // A currency code must be present, though its value is not used here.
        settings.currencyCode ?: return null
        val todayStart = day(now, 0).timeInMillis

        var total = 0.0
        // 含昨天的"今天结束的跨夜班"，再算今天的班；两段 elapsed 不重叠
        for (d in listOf(day(now, -1), day(now, 0))) {
            val shift = shiftStartingOn(settings, d) ?: continue
            // This is in milliseconds, the same unit as shift.end − shift.start, so the ratio below
            // has no unit.
            val elapsedMs = (minOf(now, shift.end) - maxOf(todayStart, shift.start)).coerceAtLeast(0L)
            // The daily rate uses the workday count of the month in which the shift started.
            val workdays = workdaysInMonth(settings, d.get(Calendar.YEAR), d.get(Calendar.MONTH))
            // Shifts not yet begun add nothing, and a month with no workdays is skipped instead of
            // dividing by zero.
            if (elapsedMs == 0L || workdays == 0) continue
            // Example: 22,000 over 22 workdays is 1,000 per shift, and 4.5 h into a 9 h shift adds
            // 1000 × 4.5 / 9 = 500.
            total += salary / workdays * elapsedMs / (shift.end - shift.start)
        }
        return total
    }

    /**
     * 某公历年月内发薪日的时间戳（毫秒）。
     *
     * 设定日越过月底时 clamp 到月底；paydayAvoidDays 非空且设定日落在避开的星期时，
     * 按 [PaydayShift] 逐日提前（EARLY）或顺延，可能跨入相邻月份。
     */
    fun paydayInMonth(settings: WorkCountdownSettings, year: Int, month: Int): Long? {
        val natural = settings.payday ?: return null
        val cal = Calendar.getInstance()
        cal.clear()
        // The month can fall outside 0..11 when nextPayday adds an offset; lenient Calendar rolls
        // it over, so 12 means January of the next year.
        cal.set(year, month, 1)
        // Payday 31 in a 28-day February clamps to the 28th.
        val clamped = natural.coerceAtMost(cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        cal.set(Calendar.DAY_OF_MONTH, clamped)

        val avoid = settings.paydayAvoidDays
        // 不挪 / 无避开日 / 整周都避开（无处可挪）→ 设定日自身
        if (settings.paydayShift == PaydayShift.NONE || avoid.isEmpty() || avoid.size >= 7) {
            return cal.timeInMillis
        }

        val step = if (settings.paydayShift == PaydayShift.EARLY) -1 else +1
        // Fewer than seven avoided entries leave at least one weekday free, so the loop ends
        // within six steps, possibly in a neighbouring month.
        while (weekday(cal) in avoid) {
            cal.add(Calendar.DAY_OF_MONTH, step)
        }
        return cal.timeInMillis
    }

    /**
     * 相对"今天"（日历日）第一个不早于今天的发薪日时间戳（毫秒）。
     * 从上个月起逐月查到后两个月；未配置发薪日或未命中则 null。
     */
    fun nextPayday(settings: WorkCountdownSettings, now: Long): Long? {
        val today = day(now, 0)
        // Starting a month back catches last month's payday pushed forward into this month; a null
        // means no payday is set, so the search stops at once.
        for (offset in -1..2) {
            val payday = paydayInMonth(settings, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + offset)
                ?: return null
            // Comparing against today's midnight keeps a payday that falls today as the result.
            if (payday >= today.timeInMillis) return payday
        }
        return null
    }

    fun status(settings: WorkCountdownSettings, now: Long): WorkCountdownStatus {
        val todayStart = day(now, 0)
        val todayStartMs = todayStart.timeInMillis

        val yesterdayShiftType = shiftTypeOn(settings, day(now, -1))
        val todayShiftType = shiftTypeOn(settings, todayStart)
        val yesterdayShift = shiftStartingOn(settings, day(now, -1))
        val todayShift = shiftStartingOn(settings, todayStart)

        // A shift is current when now lies in [start, end); yesterday's shift is checked first.
        val workingShift = listOfNotNull(yesterdayShift, todayShift).firstOrNull { it.start <= now && now < it.end }

        val tomorrowStart = day(now, 1).timeInMillis
        // The earliest of these that is still ahead; tomorrow's midnight is always included, so
        // the day rolls over even when no shift edge is left.
        val nextChange = listOfNotNull(
            yesterdayShift?.end, todayShift?.start, todayShift?.end, tomorrowStart,
        ).filter { it > now }.minOrNull() ?: tomorrowStart

        // Weekend means Sunday or Saturday here, whatever the schedule says.
        val todayIsWeekend = weekday(todayStart) == 0 || weekday(todayStart) == 6

        val phase: WorkPhase
        val shift: WorkShift?
        if (workingShift != null) {
            phase = WorkPhase.WORKING
            shift = workingShift
        } else if (todayShift == null) {
            phase = WorkPhase.REST_DAY
            shift = null
        } else if (now < todayShift.start) {
            // Before today's start, an overnight shift from yesterday that already ended today
            // makes this AFTER_WORK rather than BEFORE_WORK.
            phase = if (yesterdayShift != null && yesterdayShift.end <= now && yesterdayShift.end >= todayStartMs) {
                WorkPhase.AFTER_WORK
            } else {
                WorkPhase.BEFORE_WORK
            }
            shift = todayShift
        } else {
            phase = WorkPhase.AFTER_WORK
            shift = null
        }

        var restInDays: Int? = null
        var restIsWeekend = false
        // Offset 0 is today, so a free day today gives restInDays = 0; restIsWeekend describes
        // that first free day.
        for (offset in 0 until REST_LOOKAHEAD_DAYS) {
            val d = day(now, offset)
            if (shiftTypeOn(settings, d) == null) {
                restInDays = offset
                val wd = weekday(d)
                restIsWeekend = wd == 0 || wd == 6
                break
            }
        }

        val currentShiftName = when {
            shift == null -> null
            // Identity comparison picks which day's shift type supplies the name; an empty name
            // becomes null below.
            shift === yesterdayShift -> yesterdayShiftType?.name
            else -> todayShiftType?.name
        }

        // Counted in local calendar days from today's midnight, so a payday today gives 0.
        val paydayIn = nextPayday(settings, now)?.let { dayDifference(todayStartMs, it) }

        return WorkCountdownStatus(
            phase = phase,
            shift = shift,
            shiftName = currentShiftName?.ifEmpty { null },
            nextChange = nextChange,
            todayIsWeekend = todayIsWeekend,
            paydayInDays = paydayIn,
            restInDays = restInDays,
            restIsWeekend = restIsWeekend,
        )
    }
}
