/*
 * Parses a streak record from JSON into an immutable value and rejects the whole record when the
 * day key or the count is unusable. safe is forced true whenever done is. label is kept only when
 * it contains the {count} placeholder.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * 小像的连胜：
 * - `day` 是 `yyyy-MM-dd` 的日期键，读不懂就不画；
 * - `done` 今天已完成；`safe` 今天已被护住（已完成也算）。
 */
data class WidgetXiaoShiStreak(
    val day: String,
    val days: Int,
    val done: Boolean,
    /** 今天已被护住；[done] 为真时也为真。 */
    val safe: Boolean,
    /** 含 `{count}` 占位的文案；没有则为 null。 */
    val label: String?,
) {
    companion object {
        /** 日期读不懂、天数缺失或为负 → null。 */
        fun from(json: JSONObject?): WidgetXiaoShiStreak? {
            if (json == null) return null
            val day = json.optString("day", "")
            // The parse only validates the key; the raw string is what gets stored.
            WidgetCalendar.parseDayKey(day) ?: return null
            val days = json.optDouble("days", Double.NaN)
            // A fractional count is truncated, so 3.7 becomes 3 days.
            if (days.isNaN() || days < 0) return null
            val done = json.optBoolean("done", false)
            // A missing or null label, or one without {count} after trimming, becomes null.
            val label = if (json.isNull("label")) null else json.optString("label", "").trim().takeIf { it.contains("{count}") }
            return WidgetXiaoShiStreak(
                day = day,
                days = days.toInt(),
                done = done,
                safe = done || json.optBoolean("safe", false),
                label = label,
            )
        }
    }
}
