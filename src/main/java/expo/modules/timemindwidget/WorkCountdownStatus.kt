/*
 * Bundles one countdown snapshot: the current phase, an optional shift and name, the next change
 * time, weekend flags, and day counts until payday and rest.
 */
package expo.modules.timemindwidget

data class WorkCountdownStatus(
  val phase: WorkPhase,
  val shift: WorkShift?,
  val shiftName: String? = null,
  val nextChange: Long,
  val todayIsWeekend: Boolean,
  val paydayInDays: Int?,
  val restInDays: Int?,
  val restIsWeekend: Boolean,
)
