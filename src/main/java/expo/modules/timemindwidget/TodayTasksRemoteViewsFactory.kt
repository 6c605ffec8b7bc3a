/*
 * Feeds rows to the widget's scrollable task list. On creation and on every data-set change it
 * reads the stored widget state, takes today's pending tasks and caps them into a ScrollPlan. The
 * host then asks for the count, views and ids by position, all answered from that plan. The plan,
 * state and timestamp are volatile fields that are replaced whole rather than mutated.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.os.Binder
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.util.Locale

internal class TodayTasksRemoteViewsFactory(
    private val context: Context,
    private val config: TodayTasksScrollableList.ListConfig
) : RemoteViewsService.RemoteViewsFactory {
    @Volatile private var plan: TodayTasksScrollableList.ScrollPlan =
        TodayTasksScrollableList.ScrollPlan(emptyList(), 0)
    @Volatile private var state: WidgetState = WidgetState(
        "",
        emptyList(),
        WidgetLabels(null),
        Locale.getDefault()
    )
    @Volatile private var nowMs: Long = System.currentTimeMillis()

    override fun onCreate() {
        loadData()
    }

    override fun onDataSetChanged() {
        loadData()
    }

    private fun loadData() {
        // Clearing the caller's binder identity makes the store read run as this app; the finally
        // block restores it even if the read throws.
        val token = Binder.clearCallingIdentity()
        try {
            val nowMoment = System.currentTimeMillis()
            // Any failure reading the store becomes null. In that case only the plan is emptied,
            // so the count drops to 0 while the old state and time stay in place.
            val loaded = runCatching { WidgetStore.read(context) }.getOrNull()
            if (loaded != null) {
                val summary = WidgetSchedule.today(loaded.tasks, nowMoment)
                state = loaded
                plan = TodayTasksScrollableList.plan(summary.pending)
                nowMs = nowMoment
            } else {
                plan = TodayTasksScrollableList.ScrollPlan(emptyList(), 0)
            }
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    override fun onDestroy() {
        plan = TodayTasksScrollableList.ScrollPlan(emptyList(), 0)
    }

    override fun getCount(): Int = plan.itemCount

    override fun getViewAt(position: Int): RemoteViews {
        // Each volatile field is read once into a local so one call never mixes values from two
        // reloads.
        val currentPlan = plan
        val currentState = state
        val now = nowMs
        // For example, 53 pending with a cap of 50 gives task rows at 0..49 and the "more" row at
        // 50. Any other position, such as a stale one after the plan shrank, gets a bare task-row
        // layout.
        return when {
            position in currentPlan.visibleTasks.indices -> WelvoVelWidgetRenderer.scrollableTaskRow(
                context = context,
                state = currentState,
                task = currentPlan.visibleTasks[position],
                nowMs = now,
                config = config
            )
            currentPlan.hasOverflowRow && position == currentPlan.visibleTasks.size -> WelvoVelWidgetRenderer.scrollableMoreRow(
                context = context,
                state = currentState,
                overflowCount = currentPlan.overflowCount,
                titleInsetPx = config.titleInsetPx
            )
            else -> RemoteViews(context.packageName, R.layout.tm_widget_task_row)
        }
    }

    /**
     * Returning null lets the host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    /**
     * The two types are the task row and the overflow "more" row.
     */
    override fun getViewTypeCount(): Int = 2

    /**
     * The overflow row and any out-of-range position share OVERFLOW_ITEM_ID, which the task id
     * hash never returns.
     */
    override fun getItemId(position: Int): Long = when {
        position in plan.visibleTasks.indices ->
            TodayTasksScrollableList.stableTaskItemId(plan.visibleTasks[position].id)
        else -> TodayTasksScrollableList.OVERFLOW_ITEM_ID
    }

    override fun hasStableIds(): Boolean = true
}
