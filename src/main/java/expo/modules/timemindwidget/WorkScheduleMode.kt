/*
 * Maps stored schedule-mode strings to enum values.
 */
package expo.modules.timemindwidget

enum class WorkScheduleMode(val raw: String) {
  FIXED("fixed"),
  WEEKLY("weekly"),
  ROTATION("rotation"),
  CUSTOM("custom"),
  ;

  companion object {
    /**
     * Any null or unmatched raw string, such as "shift", falls back to FIXED.
     */
    fun from(raw: String?): WorkScheduleMode = entries.firstOrNull { it.raw == raw } ?: FIXED
  }
}
