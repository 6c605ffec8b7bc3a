/*
 * Lists the four phases a countdown status can report.
 */
package expo.modules.timemindwidget

enum class WorkPhase {
  WORKING,
  BEFORE_WORK,
  AFTER_WORK,
  REST_DAY,
}
