/*
 * Holds the computed state of one anniversary as it stands on a given day.
 */
package expo.modules.timemindwidget

data class AnniversaryStatus(
  val kind: AnniversaryKind,
  val days: Int,
  val nextDayNumber: Long?,
  val daysUntilNext: Int?,
  val milestone: AnniversaryMilestone?,
  val nextMilestone: AnniversaryMilestone?,
)
