/*
 * Turns a completed/total count and a moment into a cell key of the form state.phase, which
 * WidgetXiaoShi uses for its tables. It also finds the next moment when the key can change by time
 * alone, and picks face and full-body drawables from a mood. phase and state are pure. cell and
 * nextBoundary read the clock through Calendar in the default time zone.
 */
package expo.modules.timemindwidget

import java.util.Calendar

/**
 * 小像的"说哪一格"算法。
 *
 * 时段（单位：小时数，本地时间）：
 *   夜 22–05、晨 05–11、日 11–17、晚 17–22。
 * 量化状态：
 *   `total <= 0` → empty；`completed >= total` → done；
 *   `completed > 0` → some；否则 → start。
 *
 * 边界时刻本身落进**新**时段这一侧。
 */
object WidgetXiaoShiLine {
    // 时段边界（小时，左闭右开）。
    const val NIGHT_HOUR = 22
    const val MORNING_HOUR = 5
    const val DAY_HOUR = 11
    const val EVENING_HOUR = 17

    /** 小像能摆的脸。 */
    val LOOKS = setOf("happy", "idle", "alert", "concerned", "excited", "thinking", "sleepy")

    /** [hour] 落在哪个时段。 */
    fun phase(hour: Int): String = when {
        // Night wraps past midnight, so it needs the OR: 23 and 3 both give night, while 5 falls
        // through to the later checks.
        hour >= NIGHT_HOUR || hour < MORNING_HOUR -> "night"
        // Evening must be tested before day, since 18 also satisfies hour >= 11.
        hour >= EVENING_HOUR -> "evening"
        hour >= DAY_HOUR -> "day"
        else -> "morning"
    }

    /** 完成数 / 总数 → empty / start / some / done。 */
    fun state(completed: Int, total: Int): String =
        if (total <= 0) "empty"
        else if (completed >= total) "done"
        else if (completed > 0) "some"
        else "start"

    /**
     * 这一格的 key：`<状态>.<时段>`，时段按 [now] 的本地小时取。
     */
    fun cell(completed: Int, total: Int, now: Long): String {
        // Calendar.getInstance uses the default time zone, so the hour is local, not UTC.
        val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        // For example, completed 2 of 5 at 14:00 gives "some.day", and 5 of 5 at 23:00 gives
        // "done.night".
        return "${state(completed, total)}.${phase(hour)}"
    }

    /**
     * 下一个时段边界（毫秒）再加一秒。
     *
     * 在今天和明天的四个时段起始里取晚于 [now] 的最早一个；取不到则为六小时后。
     */
    fun nextBoundary(now: Long): Long {
        val today = WidgetSchedule.startOfDay(now)
        // Covers eight starts, today and tomorrow, so a time after 22:00 still finds tomorrow's
        // 05:00.
        val candidates = (0..1).flatMap { dayOffset ->
            listOf(MORNING_HOUR, DAY_HOUR, EVENING_HOUR, NIGHT_HOUR).map { hour ->
                val day = Calendar.getInstance().apply { timeInMillis = today }
                day.add(Calendar.DAY_OF_YEAR, dayOffset)
                // Only the hour is changed; the other fields keep the values taken from today.
                day.set(Calendar.HOUR_OF_DAY, hour)
                day.timeInMillis
            }
        }
        // At 23:30 all of today's starts have passed, so the answer is tomorrow 05:00:01. The
        // extra second lands the refresh inside the new phase, since the boundary itself belongs
        // to it. The fallback of 21,600,000 ms is six hours.
        return candidates.filter { it > now }.minOrNull()?.plus(1_000) ?: (now + 21_600_000L)
    }

    // ---- 脸 ----

    /**
     * 大头的脸按**心情**选，不按时段。
     * [look] 为空或不认识 → idle。
     */
    fun faceDrawable(look: String?): Int = when (look) {
        "happy" -> R.drawable.tm_widget_xiaoshi_face_happy
        "excited" -> R.drawable.tm_widget_xiaoshi_face_excited
        "idle" -> R.drawable.tm_widget_xiaoshi_face_idle
        "thinking" -> R.drawable.tm_widget_xiaoshi_face_thinking
        "alert" -> R.drawable.tm_widget_xiaoshi_face_alert
        "sleepy" -> R.drawable.tm_widget_xiaoshi_face_sleepy
        else -> R.drawable.tm_widget_xiaoshi_face_idle
    }

    /**
     * 整图：[look] 为「开心」或「兴奋」，或没有心情但已全部完成时用开心那张，
     * 其余时候用普通那张。
     */
    fun fullDrawable(look: String?, allDone: Boolean): Int =
        if (look == "happy" || look == "excited" || (look == null && allDone)) R.drawable.tm_widget_xiaoshi_happy
        else R.drawable.tm_widget_xiaoshi
}
