package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Resolves Spaces-widget strings from a stored label object. Missing, null or blank
 * values fall back to the built-in English defaults, and unknown keys fall back to the
 * key itself. Formatting substitutes `{name}`/`{count}`/`{date}` style placeholders.
 */
class SpaceLabels(private val values: JSONObject?) {
    operator fun get(key: String): String {
        // The isNull check keeps a JSON null from being read as text, so it falls back to the
        // default like a missing key.
        val found = values?.takeIf { !it.isNull(key) }?.optString(key, "")
        if (!found.isNullOrBlank()) return found
        return DEFAULTS[key] ?: key
    }

    fun format(key: String, vararg params: Pair<String, Any>): String {
        var result = get(key)
        for ((name, value) in params) {
            // Replacement runs in parameter order, so a value that itself contains a later
            // placeholder such as "{count}" is replaced too; placeholders with no matching
            // parameter stay as they are.
            result = result.replace("{$name}", value.toString())
        }
        return result
    }

    companion object {
        val DEFAULTS = mapOf(
            "title" to "My Spaces",
            "turnMine" to "Your turn",
            "turn" to "{name}’s turn",
            "done" to "{name} did it",
            "listOpen" to "{count} left on the list",
            "dueOn" to "Due {date}",
            "locked" to "Upgrade to Pro to show this",
            "create" to "Create a space",
            "nothingToday" to "Nothing planned today",
            "me" to "Me"
        )
    }
}
