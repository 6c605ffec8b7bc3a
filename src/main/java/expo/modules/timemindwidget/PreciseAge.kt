/*
 * Age with its birthday bounds; yearsAt adds the elapsed share of the birthday year, so halfway
 * gives fullYears plus 0.5.
 */
package expo.modules.timemindwidget

data class PreciseAge(
    val fullYears: Int,
    val lastBirthday: Long,
    val nextBirthday: Long,
    val dayOfLife: Long,
    val msToday: Long,
) {
    fun yearsAt(timeMs: Long): Double =
        fullYears + (timeMs - lastBirthday).toDouble() / (nextBirthday - lastBirthday)
}
