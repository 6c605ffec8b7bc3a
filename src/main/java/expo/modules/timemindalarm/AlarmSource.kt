/*
 * Identifies an alarm by task id and source time, used as a set key in the history.
 */
package expo.modules.timemindalarm

internal data class AlarmSource(
  val taskId: String,
  val sourceAtMs: Long,
)
