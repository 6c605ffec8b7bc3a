/*
 * Six times of day, each keyed like its LifeClockLabels entry.
 */
package expo.modules.timemindwidget

enum class LifeClockPeriod(val key: String) {
  DAWN("dawn"),
  MORNING("morning"),
  NOON("noon"),
  AFTERNOON("afternoon"),
  EVENING("evening"),
  NIGHT("night"),
}
