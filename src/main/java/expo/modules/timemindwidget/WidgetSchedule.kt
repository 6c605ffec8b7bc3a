/*
 * Decides which tasks belong to a given local day, using the device's default Calendar time zone,
 * and builds widget data from them. today filters tasks with belongsToDay and sorts the pending
 * ones. next and nextBoundary then read start and end times, where a time at exactly local
 * midnight counts as a date with no time of day.
 */
package expo.modules.timemindwidget

import java.util.Calendar

object WidgetSchedule {
    /**
     * Reminders count only by their deadline. A task with a schedule matches when its start or
     * deadline falls on the day, or when a positive-length span overlaps it; for example, 22:00
     * yesterday to 02:00 today matches today. Other tasks fall back to scheduledDate, then
     * deadline.
     */
    fun belongsToDay(task: WidgetTask, reference: Long): Boolean {
        if (task.isReminder) {
            if (task.deadline == null) return false
            return sameDay(task.deadline, reference)
        }
        val schedule = task.schedule
        if (schedule != null) {
            if (sameDay(schedule.start, reference)) return true
            if (schedule.deadline != null && sameDay(schedule.deadline, reference)) return true
            if (schedule.end != null && schedule.end > schedule.start) {
                // checks overlap
                if (schedule.start < startOfDay(reference, 1) && schedule.end > startOfDay(reference, 0)) {
                    return true
                }
            }
            // A scheduled task never falls through to scheduledDate or deadline, even when none of
            // its times match.
            return false
        }
        if (task.scheduledDate != null && sameDay(task.scheduledDate, reference)) return true
        if (task.deadline != null) {
            return sameDay(task.deadline, reference)
        }
        return false
    }

    fun today(tasks: List<WidgetTask>, now: Long): TodaySummary {
        val todaysTasks = tasks.filter { belongsToDay(it, now) }
        val pending = todaysTasks.filter { !it.isCompleted }
        // Sort pending by priority desc, then deadline asc, then id asc
        val sortedPending = pending.sortedWith(Comparator { a, b ->
            if (a.priority != b.priority) {
                return@Comparator b.priority.compareTo(a.priority)
            }
            // Tasks with no deadline sort after all tasks that have one.
            val deadlineA = a.deadline ?: Long.MAX_VALUE
            val deadlineB = b.deadline ?: Long.MAX_VALUE
            if (deadlineA != deadlineB) {
                return@Comparator deadlineA.compareTo(deadlineB)
            }
            // Tie break by id
            a.id.compareTo(b.id)
        })

        val completed = todaysTasks.count { it.isCompleted }
        
        return TodaySummary(
            sortedPending,
            completed,
            todaysTasks.size
        )
    }

    /**
     * A scheduledDate at exact local midnight is date-only and so gives no start time.
     */
    fun start(task: WidgetTask): Long? {
        if (task.isReminder) return null
        if (task.scheduledDate != null) {
            if (!isLocalMidnight(task.scheduledDate)) {
                return task.scheduledDate
            }
        }
        return null
    }

    fun end(task: WidgetTask): Long? {
        if (task.deadline == null) return null
        if (task.isReminder) return task.deadline
        // A midnight deadline on a task without a start time is a plain due date, not an end time.
        if (isLocalMidnight(task.deadline) && start(task) == null) return null
        return task.deadline
    }

    fun next(summary: TodaySummary, now: Long): WidgetTask? {
        val candidates = summary.pending.filter {
            val time = end(it) ?: start(it)
            if (time == null) false else time >= now
        }
        if (candidates.isEmpty()) {
            // When nothing is still ahead, the top-ranked pending task is shown; the result is
            // null only when no task is pending.
            return summary.pending.firstOrNull()
        }
        return candidates.minByOrNull {
            start(it) ?: end(it) ?: Long.MAX_VALUE
        }
    }

    fun nextBoundary(tasks: List<WidgetTask>, now: Long): Long {
        // The result is 5 seconds after the coming midnight, or 1 second after the earliest future
        // start or end of an open task today, whichever is sooner.
        val midnight = startOfDay(now, 1) + 5000L
        val todaysTasks = tasks.filter { !it.isCompleted && belongsToDay(it, now) }
        val pointsOfTime = todaysTasks.flatMap { 
            listOfNotNull(start(it), end(it)) 
        }
        val future = pointsOfTime.filter { it > now }.map { it + 1000L }
        return (future + midnight).minOrNull() ?: midnight
    }

    fun sameDay(a: Long, b: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = a }
        val c2 = Calendar.getInstance().apply { timeInMillis = b }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
               c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    fun isLocalMidnight(time: Long): Boolean {
        val c = Calendar.getInstance().apply { timeInMillis = time }
        return c.get(Calendar.HOUR_OF_DAY) == 0 &&
               c.get(Calendar.MINUTE) == 0 &&
               c.get(Calendar.SECOND) == 0 &&
               c.get(Calendar.MILLISECOND) == 0
    }

    fun startOfDay(time: Long, plusDays: Int = 0): Long {
        val c = Calendar.getInstance().apply { timeInMillis = time }
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        // Adding days after clearing the time makes plusDays = 1 give the next local midnight,
        // which the overlap check and nextBoundary rely on.
        c.add(Calendar.DAY_OF_YEAR, plusDays)
        return c.timeInMillis
    }
}
