/*
 * Holds two string tables keyed by state cell: one gives the line to say, the other gives the
 * mood. from() builds both tables from JSON objects. line() trims the text and drops blank values.
 * look() accepts only values in WidgetXiaoShiLine.LOOKS, so callers get null rather than text or a
 * mood they cannot use.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * 小像的两张表：[lines] 按状态格取一句话，[looks] 按状态格取心情。
 */
class WidgetXiaoShi(
    private val lines: Map<String, String>,
    private val looks: Map<String, String>,
) {
    /** 两张表都为空。 */
    val isEmpty: Boolean get() = lines.isEmpty() && looks.isEmpty()

    /** 这一格说什么；空串 / 缺格 → null。 */
    fun line(cell: String): String? = lines[cell]?.trim()?.takeIf { it.isNotEmpty() }

    /** 这一格的心情；缺格或不在 [WidgetXiaoShiLine.LOOKS] 里 → null。 */
    fun look(cell: String): String? = looks[cell]?.takeIf { it in WidgetXiaoShiLine.LOOKS }

    companion object {
        /**
         * Both tables are empty, so isEmpty is true and every lookup returns null.
         */
        val EMPTY = WidgetXiaoShi(emptyMap(), emptyMap())

        fun from(lines: JSONObject?, looks: JSONObject?): WidgetXiaoShi =
            WidgetXiaoShi(strings(lines), strings(looks))

        // 只收值为字符串的项，其余忽略。
        private fun strings(json: JSONObject?): Map<String, String> {
            // A missing object gives an empty table, so from(null, null) behaves like EMPTY.
            if (json == null) return emptyMap()
            val out = mutableMapOf<String, String>()
            // opt returns the raw value, so a number such as 5 fails the String cast and adds no
            // entry rather than "5".
            for (key in json.keys()) {
                (json.opt(key) as? String)?.let { out[key] = it }
            }
            return out
        }
    }
}
