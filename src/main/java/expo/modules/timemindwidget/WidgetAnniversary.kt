/*
 * Holds one anniversary or countdown read from a snapshot JSON object and derives its day number
 * through AnniversaryRules. from returns null for a null or blank id, an empty trimmed title, or a
 * date that parseDate cannot read, while the optional fields fall back to defaults instead of
 * rejecting the entry.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * One anniversary or countdown mirrored into the snapshot.
 */
data class WidgetAnniversary(
    val id: String,
    val title: String,
    val year: Int,
    val month: Int,
    val day: Int,
    val countUp: Boolean,
    val repeatsYearly: Boolean,
    val lunar: Boolean,
    val emoji: String?,
    val color: String?,
    val createdAt: String,
) {
    val dayNumber: Long get() = AnniversaryRules.dayNumber(year, month, day)

    companion object {
        fun from(json: JSONObject): WidgetAnniversary? {
            // A JSON null reads as the text "null" through optString, so isNull is checked
            // explicitly.
            val id = json.optString("id", "").takeIf { !json.isNull("id") && it.isNotBlank() }
                ?: return null
            val title = json.optString("title", "").takeIf { !json.isNull("title") }
                ?.trim().orEmpty()
            if (title.isEmpty()) return null
            val (year, month, day) = AnniversaryRules.parseDate(
                json.optString("date", "")
            ) ?: return null
            // Any mode other than exactly "countdown", including a missing one, counts up.
            val countUp = json.optString("mode", "countUp") != "countdown"
            val repeatsYearly = json.optBoolean("repeatsYearly", true)
            val lunar = json.optBoolean("lunar", false)
            val emoji = json.optString("emoji", "")
                .takeIf { !json.isNull("emoji") && it.isNotBlank() }
            // An unknown color name becomes null rather than rejecting the entry.
            val color = json.optString("color", "")
                .takeIf { it in AnniversaryPalette.NAMES }
            return WidgetAnniversary(
                id = id,
                title = title,
                year = year,
                month = month,
                day = day,
                countUp = countUp,
                repeatsYearly = repeatsYearly,
                lunar = lunar,
                emoji = emoji,
                color = color,
                createdAt = json.optString("createdAt", ""),
            )
        }
    }
}
