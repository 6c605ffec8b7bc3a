package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Resolves user-facing strings for the goal widget from the snapshot's `labels` object, falling
 * back to these English constants when a key is missing — so the widget degrades to English
 * instead of rendering a raw key like `nextStep`.
 */
class GoalLabels(private val values: JSONObject?) {

    /**
     * JSON null is excluded before optString, which would otherwise turn it into the text "null".
     */
    fun get(key: String): String {
        // `optString` returns an empty string for a missing key, not null, so an explicit empty
        // string must also resolve to the fallback rather than rendering a blank label.
        val raw = values?.takeUnless { it.isNull(key) }?.optString(key, "")
        // Whitespace-only values also fall back.
        if (!raw.isNullOrBlank()) return raw
        // A key with no default renders as itself.
        return DEFAULTS[key] ?: key
    }

    /** `get` with `{token}` placeholders substituted, e.g. `format("nextStep", "title" to x)`. */
    fun format(key: String, vararg params: Pair<String, Any>): String {
        var out = get(key)
        // Parameters are applied in order, so a value containing a later `{token}` also gets
        // replaced. For example, format("nextStep", "title" to "Read") gives "Next: Read".
        for ((token, value) in params) out = out.replace("{$token}", value.toString())
        return out
    }

    companion object {
        val DEFAULTS = mapOf(
            "title" to "Goal countdown",
            "choose" to "Choose a goal to show",
            "automatic" to "Automatic (nearest goal)",
            "empty" to "No active goals yet",
            "signedOut" to "Open WelvoVel to see your tasks",
            "targetDate" to "Target date",
            "dueToday" to "Due today",
            "dueTomorrow" to "Due tomorrow",
            "daysLeft" to "{count} days left",
            "overdue" to "Past due date",
            "overdueDays" to "{count} days overdue",
            "noProgress" to "No progress logged yet",
            "nextStep" to "Next: {title}",
            "reached" to "Goal reached",
            "progress" to "Progress"
        )
    }
}
