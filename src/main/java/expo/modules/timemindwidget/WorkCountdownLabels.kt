/*
 * Supplies the widget's display strings from a JSON object of overrides, falling back to built-in
 * English defaults and then to the key itself. The line and card helpers turn the day counts in
 * WorkCountdownStatus into text. A count of 0 or 1 gets its own wording, and larger counts go
 * through a {count} placeholder. The card variants split the number from a subtitle.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/** 原生组件文案：从 JSON 读取、用 {key} 替换；缺失或空白时回退默认文案，再回退为键名。 */
class WorkCountdownLabels(private val values: JSONObject?) {

    fun get(key: String): String {
        // A key that is absent, JSON null or blank falls through to DEFAULTS.
        val fromSpec = values?.takeIf { !it.isNull(key) }?.optString(key, "")?.ifBlank { null }
        if (fromSpec != null) return fromSpec
        return DEFAULTS[key] ?: key
    }

    fun format(key: String, vararg args: Pair<String, Any>): String {
        var text = get(key)
        for ((name, value) in args) {
            // Replaces every literal {name} occurrence; placeholders without a matching argument
            // stay in the text.
            text = text.replace("{$name}", value.toString())
        }
        return text
    }

    /** 发薪日倒计时文案；未配置发薪日则 null。 */
    fun paydayLine(status: WorkCountdownStatus): String? {
        // Zero and one get dedicated wording; any other count fills {count}, e.g. 5 gives "Payday
        // in 5 days" with the default text.
        val days = status.paydayInDays ?: return null
        return when (days) {
            0 -> get("paydayToday")
            1 -> get("paydayTomorrow")
            else -> format("paydayIn", "count" to days)
        }
    }

    /** 信息卡：主文案 + 副标题；发薪当天高亮。 */
    fun paydayCard(status: WorkCountdownStatus): WorkDayCard? {
        val days = status.paydayInDays ?: return null
        return when (days) {
            // Only the payday-today card passes true.
            0 -> WorkDayCard(get("paydayToday"), null, true)
            1 -> WorkDayCard(get("paydayTomorrow"), null)
            else -> WorkDayCard(format("cardDays", "count" to days), get("payday"))
        }
    }

    fun restCard(status: WorkCountdownStatus): WorkDayCard? {
        val days = status.restInDays ?: return null
        if (days == 0) return null  // 今天就是休息日
        // restIsWeekend picks weekend wording when the first free day is a Saturday or Sunday.
        if (days == 1) {
            val key = if (status.restIsWeekend) "weekendTomorrow" else "restTomorrow"
            return WorkDayCard(get(key), null)
        }
        // The card puts the bare count in the main text and the kind of day in the subtitle, e.g.
        // "4 days" over "Weekend".
        val main = format("cardDays", "count" to days)
        val sub = get(if (status.restIsWeekend) "cardWeekend" else "cardRestDay")
        return WorkDayCard(main, sub)
    }

    fun restLine(status: WorkCountdownStatus): String? {
        val days = status.restInDays ?: return null
        if (days == 0) return null  // 今天就是休息日
        if (days == 1) {
            return get(if (status.restIsWeekend) "weekendTomorrow" else "restTomorrow")
        }
        val key = if (status.restIsWeekend) "weekendIn" else "restIn"
        return format(key, "count" to days)
    }

    companion object {
        /**
         * The {time} and {count} placeholders are filled by format, and any key present in the
         * JSON overrides its entry here.
         */
        val DEFAULTS = mapOf(
            "title" to "Off-work countdown",
            "untilOff" to "Clocking out in",
            "offAt" to "Off at {time}",
            "startAt" to "Starts at {time}",
            "beforeWork" to "Not at work yet",
            "afterWork" to "Off work!",
            "weekend" to "Happy weekend!",
            "restDay" to "Day off!",
            "paydayIn" to "Payday in {count} days",
            "paydayToday" to "Payday today!",
            "paydayTomorrow" to "Payday tomorrow!",
            "weekendIn" to "Weekend in {count} days",
            "weekendTomorrow" to "Weekend tomorrow!",
            "restIn" to "Day off in {count} days",
            "restTomorrow" to "Day off tomorrow!",
            "setup" to "Set your work hours",
            "payday" to "Payday",
            "cardDays" to "{count} days",
            "cardWeekend" to "Weekend",
            "cardRestDay" to "Day off",
            "earnedToday" to "Earned today",
            "incomeEstimate" to "Estimate",
        )
    }
}
