package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Localized fixed-UI-string lookup for widget rendering, falling back to hardcoded
 * English defaults.
 */
class WidgetLabels(private val values: JSONObject?) {

    /** Get a label by key, falling back to the default English text. */
    operator fun get(key: String): String {
        // A missing, JSON null or blank translation falls back to the default. A key with no
        // default returns the key itself.
        val value = values?.takeUnless { it.isNull(key) }?.optString(key, "")
        if (!value.isNullOrBlank()) return value
        return DEFAULTS[key] ?: key
    }

    /**
     * Get a label with `{param}` substitution.
     * e.g. `format("more", "count" to 2)`.
     */
    fun format(key: String, vararg params: Pair<String, Any>): String {
        var template = get(key)
        for ((name, value) in params) {
            // Placeholders are replaced literally in parameter order, and unmatched ones are left
            // as they are. "{count} more" with count 2 gives "2 more".
            template = template.replace("{$name}", value.toString())
        }
        return template
    }

    companion object {
        val DEFAULTS: Map<String, String> = mapOf(
            "today" to "Today",
            "remaining" to "Remaining",
            "empty" to "No tasks today",
            "allDone" to "All done today",
            "progress" to "{done} of {total} done",
            "more" to "{count} more",
            "nextTask" to "Next task",
            "addPrompt" to "What\u2019s on your mind?",
            "addHint" to "Type it or say it.",
            "type" to "Type",
            "voice" to "Voice",
            "signedOut" to "Open WelvoVel to see your tasks",
            "complete" to "Complete {title}",
            "progressTitle" to "Today\u2019s progress",
        )
    }
}
