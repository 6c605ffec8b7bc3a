package expo.modules.timemindwidget

/** One work shift, start and end in epoch milliseconds. */
data class WorkShift(val start: Long, val end: Long)
