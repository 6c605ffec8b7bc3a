/*
 * Turns a raw JSON object into an immutable couple-widget snapshot. from() returns null when the
 * object is missing or its phase is absent or blank. Every other field goes through one of two
 * lenient readers and ends up null instead of failing. Text fields are trimmed and blanks become
 * null. Count fields are read as numbers, truncated and floored at zero.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Pure couple-widget payload parsed from raw JSON. Everything except [phase] is optional.
 */
data class WidgetCouple(
    val phase: String,
    val access: String?,
    val togetherSince: String?,
    val meName: String?,
    val meMood: String?,
    val meMoodDay: String?,
    val partnerName: String?,
    val partnerMood: String?,
    val partnerMoodDay: String?,
    val partnerDone: Int?,
    val partnerTotal: Int?,
    val partnerProgressDay: String?,
    /** The partner's avatar skin and accessory. */
    val partnerSkin: String? = null,
    val partnerAccessory: String? = null,
) {
    companion object {
        private fun textOrNull(json: JSONObject, key: String): String? {
            // isNull is true for an absent key and for an explicit JSON null, so both become null
            // before optString reads the value.
            if (json.isNull(key)) return null
            val value = json.optString(key, "").trim()
            // A whitespace-only value such as "  " trims to "" and so becomes null.
            return value.ifEmpty { null }
        }

        private fun intOrNull(json: JSONObject, key: String): Int? {
            if (json.isNull(key) || !json.has(key)) return null
            val value = json.optDouble(key, Double.NaN)
            // Non-numeric values give NaN and become null; 3.7 truncates to 3, and -2 is clamped
            // to 0.
            return if (value.isNaN()) null else value.toInt().coerceAtLeast(0)
        }

        /** Null when [json] is missing or carries no usable phase. */
        fun from(json: JSONObject?): WidgetCouple? {
            json ?: return null
            // Without a usable phase the whole payload is rejected, not just the field.
            val phase = textOrNull(json, "phase") ?: return null
            return WidgetCouple(
                phase = phase,
                access = textOrNull(json, "access"),
                togetherSince = textOrNull(json, "togetherSince"),
                meName = textOrNull(json, "meName"),
                meMood = textOrNull(json, "meMood"),
                meMoodDay = textOrNull(json, "meMoodDay"),
                partnerName = textOrNull(json, "partnerName"),
                partnerMood = textOrNull(json, "partnerMood"),
                partnerMoodDay = textOrNull(json, "partnerMoodDay"),
                partnerDone = intOrNull(json, "partnerDone"),
                partnerTotal = intOrNull(json, "partnerTotal"),
                partnerProgressDay = textOrNull(json, "partnerProgressDay"),
                partnerSkin = textOrNull(json, "partnerSkin"),
                partnerAccessory = textOrNull(json, "partnerAccessory"),
            )
        }
    }
}
