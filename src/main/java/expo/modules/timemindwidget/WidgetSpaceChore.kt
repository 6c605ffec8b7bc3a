/*
 * Holds one chore of a space day, as parsed by WidgetSpace.
 */
package expo.modules.timemindwidget

data class WidgetSpaceChore(
  val title: String,
  val who: String,
  val mine: Boolean,
  val done: Boolean,
  val id: String? = null,
  val period: String? = null,
)
