/*
 * Holds one display card: a value, an optional label, and a flag that defaults to not today.
 */
package expo.modules.timemindwidget

data class WorkDayCard(val value: String, val label: String?, val today: Boolean = false)
