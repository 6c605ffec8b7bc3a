/*
 * Each constant pairs a snapshot key with its provider class. The constant name is not the key:
 * TODAY maps to "todayTasks". Any lookup by snapshot key must therefore compare kind, not name.
 * Iterating the entries follows the declaration order below.
 */
package expo.modules.timemindwidget

/**
 * One enum so each widget type is declared once: its snapshot slice (`kind`) and its provider class.
 */
enum class WidgetKind(
  val kind: String,
  val provider: Class<*>
) {
  TODAY("todayTasks", TodayTasksWidgetProvider::class.java),
  NEXT("nextTask", NextTaskWidgetProvider::class.java),
  PROGRESS("todayProgress", TodayProgressWidgetProvider::class.java),
  QUICK_ADD("quickAdd", QuickAddWidgetProvider::class.java),
  WEEK_CALENDAR("weekCalendar", WeekCalendarWidgetProvider::class.java),
  MOOD_CHECK_IN("moodCheckIn", MoodCheckInWidgetProvider::class.java),
  ANNIVERSARY("anniversary", AnniversaryWidgetProvider::class.java),
  LIFE_CLOCK("lifeClock", LifeClockWidgetProvider::class.java),
  LIFE_AGE("lifeAge", LifeAgeWidgetProvider::class.java),
  WORK_COUNTDOWN("workCountdown", WorkCountdownWidgetProvider::class.java),
  GOAL_COUNTDOWN("goalCountdown", GoalCountdownWidgetProvider::class.java),
  PARCELS("parcels", ParcelWidgetProvider::class.java),
  LIFE_CLOCK_TODAY("lifeClockToday", LifeClockTodayWidgetProvider::class.java),
  COUPLE("couple", CoupleWidgetProvider::class.java),
  SPACE("space", SpaceWidgetProvider::class.java),
  XIAOSHI("xiaoshi", XiaoShiWidgetProvider::class.java)
}
