/*
 * Describes a named shift by its start and end minute values.
 */
package expo.modules.timemindwidget

data class WorkShiftType(
  val id: String,
  val name: String,
  val startMinutes: Int,
  val endMinutes: Int,
) {
  /**
   * An end at or before the start counts as overnight, so 1320 to 360 gives true.
   */
  val overnight: Boolean
    get() = endMinutes <= startMinutes
}
