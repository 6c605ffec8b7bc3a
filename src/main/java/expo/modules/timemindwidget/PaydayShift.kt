/*
 * Maps stored text to a payday shift; null or unknown text gives null.
 */
package expo.modules.timemindwidget

enum class PaydayShift(val raw: String) {
    NONE("none"),
    EARLY("early"),
    LATE("late");

    companion object {
        fun from(raw: String?): PaydayShift? = entries.firstOrNull { it.raw == raw }
    }
}
