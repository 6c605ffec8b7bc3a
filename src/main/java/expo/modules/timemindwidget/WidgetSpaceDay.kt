/*
 * Pairs one day string with the list of chores that belong to it.
 */
package expo.modules.timemindwidget

data class WidgetSpaceDay(val day: String, val chores: List<WidgetSpaceChore>)
