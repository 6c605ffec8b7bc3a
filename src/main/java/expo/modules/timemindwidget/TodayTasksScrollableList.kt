/*
 * Holds the pure logic behind the scrollable task list. It encodes row settings into a service
 * intent that configFromIntent decodes back into a ListConfig. It caps pending tasks into a plan
 * with an optional overflow row and derives stable item ids. It picks responsive sizes and builds
 * fill-in intents for row taps. Those fill-in extras come back to dispatchRowAction, so the action
 * keys and strings here are the only contract between the row intents and the activity that
 * handles them.
 */
package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Pure helpers for the Today tasks widget scrollable ListView.
 */
internal object TodayTasksScrollableList {
    const val MAX_SCROLLABLE_TASKS = 50
    const val MAX_TODAY_RESPONSIVE_SIZES = 4
    /**
     * Reserved for the overflow row; stableTaskItemId steps down by one rather than return it.
     */
    const val OVERFLOW_ITEM_ID = Long.MAX_VALUE

    const val EXTRA_ROW_ACTION = "rowAction"
    const val ACTION_ROW_COMPLETE = "complete"
    const val ACTION_ROW_OPEN_TASK = "openTask"
    const val ACTION_ROW_OPEN_APP = "openApp"

    /** ListView row configuration baked into the service intent URI. */
    data class ListConfig(
        val compact: Boolean,
        val large: Boolean,
        val showCheck: Boolean,
        val titleWidth: Int,
        val titleLines: Int,
        val rowHeightPx: Int,
        val titleInsetPx: Int
    ) {
        /**
         * Intent equality ignores extras, so every field goes into the data URI. This keeps
         * intents for different widget ids or configs distinct.
         */
        fun uriKey(appWidgetId: Int): String =
            "welvovel-widget://today-service/$appWidgetId" +
                "?c=$compact&l=$large&k=$showCheck&w=$titleWidth&tl=$titleLines&rh=$rowHeightPx&ti=$titleInsetPx"
    }

    data class ScrollPlan(
        val visibleTasks: List<WidgetTask>,
        val overflowCount: Int
    ) {
        val hasOverflowRow: Boolean get() = overflowCount > 0
        /**
         * For example, 50 visible tasks with an overflow of 3 gives 51 items.
         */
        val itemCount: Int get() = visibleTasks.size + if (hasOverflowRow) 1 else 0
    }

    /** Cap at [maxTasks]; append overflow row when more pending tasks exist. */
    fun plan(pending: List<WidgetTask>, maxTasks: Int = MAX_SCROLLABLE_TASKS): ScrollPlan {
        // A negative cap becomes 0, which sends every pending task to the overflow count. For
        // example, 53 pending with a cap of 50 gives 50 visible and an overflow of 3. A list
        // within the cap is returned as the same instance.
        val cap = maxTasks.coerceAtLeast(0)
        if (pending.size <= cap) return ScrollPlan(visibleTasks = pending, overflowCount = 0)
        return ScrollPlan(visibleTasks = pending.take(cap), overflowCount = pending.size - cap)
    }

    /** Stable non-negative list item id derived from the task id. */
    fun stableTaskItemId(taskId: String): Long {
        // FNV-1a 64-bit, clamped to positive range (avoid colliding with OVERFLOW_ITEM_ID).
        var hash = -0x340d631b7bdddcdbL
        for (ch in taskId) {
            hash = hash xor ch.code.toLong()
            // The multiply overflows and wraps within Long, which the hash relies on.
            hash *= 0x100000001b3L
        }
        // Masking off the sign bit keeps the id non-negative.
        val positive = hash and Long.MAX_VALUE
        return if (positive == OVERFLOW_ITEM_ID) positive - 1L else positive
    }

    /**
     * Return at most [maxCount] responsive sizes, preferring one entry per distinct
     * size bucket, then filling up with the remaining sizes in order.
     */
    fun <T> selectResponsiveSizes(
        sizes: List<T>,
        maxCount: Int = MAX_TODAY_RESPONSIVE_SIZES,
        dimensions: (T) -> Pair<Int, Int>
    ): List<T> {
        // This size check comes first, so a list that already fits is returned unchanged with no
        // bucket deduplication.
        if (sizes.size <= maxCount) return sizes
        if (maxCount <= 0) return emptyList()

        // The first size in each bucket fills the output while there is room, and duplicates go to
        // rest. For example, A,B,C,D,E in buckets x,x,y,z,z with a max of 4 give A,C,D and then B
        // from rest.
        val seen = LinkedHashSet<Any?>()
        val out = ArrayList<T>(maxCount)
        val rest = ArrayList<T>()
        for (size in sizes) {
            val (w, h) = dimensions(size)
            val bucket = WelvoVelWidgetRenderer.sizeBucket(w, h)
            // seen.add runs before the room check, so a new bucket met when the output is full is
            // still marked seen and the size goes to rest.
            if (seen.add(bucket) && out.size < maxCount) {
                out.add(size)
            } else {
                rest.add(size)
            }
        }
        for (size in rest) {
            if (out.size >= maxCount) break
            out.add(size)
        }
        return out
    }

    /**
     * Fill-in intents carry only extras. The owner and task id keys must match the ones the row
     * action activity reads.
     */
    fun completeFillInIntent(ownerId: String, taskId: String): Intent =
        Intent()
            .putExtra(EXTRA_ROW_ACTION, ACTION_ROW_COMPLETE)
            .putExtra(WelvoVelWidgetRenderer.EXTRA_OWNER_ID, ownerId)
            .putExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID, taskId)

    fun openTaskFillInIntent(taskId: String): Intent =
        Intent()
            .putExtra(EXTRA_ROW_ACTION, ACTION_ROW_OPEN_TASK)
            .putExtra(WelvoVelWidgetRenderer.EXTRA_TASK_ID, taskId)

    fun openAppFillInIntent(): Intent =
        Intent().putExtra(EXTRA_ROW_ACTION, ACTION_ROW_OPEN_APP)

    /** Builds the RemoteViewsService intent; its data URI comes from [ListConfig.uriKey]. */
    fun serviceIntent(context: Context, appWidgetId: Int, config: ListConfig): Intent =
        Intent(context, TodayTasksWidgetService::class.java)
            .setData(Uri.parse(config.uriKey(appWidgetId)))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .putExtra(EXTRA_COMPACT, config.compact)
            .putExtra(EXTRA_LARGE, config.large)
            .putExtra(EXTRA_SHOW_CHECK, config.showCheck)
            .putExtra(EXTRA_TITLE_WIDTH, config.titleWidth)
            .putExtra(EXTRA_TITLE_LINES, config.titleLines)
            .putExtra(EXTRA_ROW_HEIGHT_PX, config.rowHeightPx)
            .putExtra(EXTRA_TITLE_INSET_PX, config.titleInsetPx)

    /**
     * A null intent or missing extras fall back to defaults: check shown, title width 160, and one
     * title line. Title lines are clamped to 1..2, so 3 becomes 2, and negative pixel values
     * become 0.
     */
    fun configFromIntent(intent: Intent?): ListConfig =
        ListConfig(
            compact = intent?.getBooleanExtra(EXTRA_COMPACT, false) ?: false,
            large = intent?.getBooleanExtra(EXTRA_LARGE, false) ?: false,
            showCheck = intent?.getBooleanExtra(EXTRA_SHOW_CHECK, true) ?: true,
            titleWidth = intent?.getIntExtra(EXTRA_TITLE_WIDTH, 160) ?: 160,
            titleLines = (intent?.getIntExtra(EXTRA_TITLE_LINES, 1) ?: 1).coerceIn(1, 2),
            rowHeightPx = (intent?.getIntExtra(EXTRA_ROW_HEIGHT_PX, 0) ?: 0).coerceAtLeast(0),
            titleInsetPx = (intent?.getIntExtra(EXTRA_TITLE_INSET_PX, 0) ?: 0).coerceAtLeast(0)
        )

    /**
     * Invoked by [TodayTaskRowActionActivity] from merged fill-in PendingIntent extras.
     * Returns true when the extras described a dispatchable action.
     */
    fun dispatchRowAction(
        rowAction: String?,
        taskId: String?,
        ownerId: String?,
        onComplete: (taskId: String, ownerId: String) -> Unit,
        onOpenTask: (taskId: String) -> Unit,
        onOpenApp: () -> Unit
    ): Boolean =
        when (rowAction) {
            ACTION_ROW_COMPLETE -> {
                val id = taskId.orEmpty()
                val oid = ownerId.orEmpty()
                // Completing needs both ids; null counts as empty and yields false.
                if (id.isEmpty() || oid.isEmpty()) false
                else {
                    onComplete(id, oid)
                    true
                }
            }
            ACTION_ROW_OPEN_TASK -> {
                val id = taskId.orEmpty()
                if (id.isEmpty()) false
                else {
                    onOpenTask(id)
                    true
                }
            }
            // Opening the app needs no ids, so this branch always dispatches.
            ACTION_ROW_OPEN_APP -> {
                onOpenApp()
                true
            }
            else -> false
        }

    /**
     * Private keys used only between serviceIntent and configFromIntent.
     */
    private const val EXTRA_COMPACT = "tmCompact"
    private const val EXTRA_LARGE = "tmLarge"
    private const val EXTRA_SHOW_CHECK = "tmShowCheck"
    private const val EXTRA_TITLE_WIDTH = "tmTitleWidth"
    private const val EXTRA_TITLE_LINES = "tmTitleLines"
    private const val EXTRA_ROW_HEIGHT_PX = "tmRowHeightPx"
    private const val EXTRA_TITLE_INSET_PX = "tmTitleInsetPx"
}
