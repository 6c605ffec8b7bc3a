package expo.modules.timemindwidget

/** One widget-day summarized for the progress views. */
class TodaySummary(
    val pending: List<WidgetTask>,
    val completed: Int,
    val total: Int,
) {
    /**
     * False when total is zero, so an empty day never shows as done.
     */
    val allDone: Boolean get() = total > 0 && completed >= total
}
