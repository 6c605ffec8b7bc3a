package expo.modules.timemindwidget

/** A lunar-calendar date. */
data class LunarDay(
  val year: Int,
  val month: Int,
  val day: Int,
  val leap: Boolean,
)
