package expo.modules.timemindwidget

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-placement configuration for the goal-countdown widget.
 *
 * The chosen goal id is stored in plain preferences, keyed by the placement's `appWidgetId`.
 */
object GoalWidgetConfig {

    /**
     * Renaming this file would orphan every stored selection, and all placements would revert to
     * automatic.
     */
    private const val PREFS = "welvovel_widget_goal_v1"

    /** An empty value marks automatic selection. */
    private const val AUTOMATIC = ""

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Returns the configured goal id, or null when the placement is automatic. */
    fun get(context: Context, appWidgetId: Int): String? =
        prefs(context).getString("w$appWidgetId", AUTOMATIC)?.ifEmpty { null }

    /** Persists synchronously and returns whether the write succeeded. */
    fun set(context: Context, appWidgetId: Int, goalId: String?): Boolean =
        prefs(context).edit().putString("w$appWidgetId", goalId ?: AUTOMATIC).commit()

    /** Drop configuration for removed placements. */
    fun remove(context: Context, appWidgetIds: IntArray) {
        val editor = prefs(context).edit()
        for (appWidgetId in appWidgetIds) editor.remove("w$appWidgetId")
        // apply() writes asynchronously, so removal is not confirmed before return.
        editor.apply()
    }
}
