/*
 * Models three outcomes of a life clock reading: still running with minutes and percentages, past
 * the lifespan, or invalid.
 */
package expo.modules.timemindwidget

sealed class LifeClockReading {
  data class Running(
    val minutes: Int,
    val period: LifeClockPeriod,
    val lifePercent: Int,
    val yearPercent: Int,
    val ageYears: Int,
  ) : LifeClockReading()

  data class Overtime(
    val overtimeYear: Int,
    val yearPercent: Int,
    val ageYears: Int,
  ) : LifeClockReading()

  object Invalid : LifeClockReading()
}
