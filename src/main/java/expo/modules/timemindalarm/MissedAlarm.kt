/*
 * Holds one missed alarm and converts it to and from a plain map for storage or a caller.
 */
package expo.modules.timemindalarm

internal data class MissedAlarm(
  val ownerId: String,
  val id: String,
  val taskId: String,
  val title: String,
  val fireAtMs: Long,
) {
  fun toMap(): Map<String, Any> = mapOf(
    "ownerId" to ownerId,
    "id" to id,
    "taskId" to taskId,
    "title" to title,
    "fireAtMs" to fireAtMs,
  )

  companion object {
    fun of(plan: AlarmPlan) =
      MissedAlarm(plan.ownerId, plan.id, plan.taskId, plan.title, plan.fireAtMs)

    // Accepts only a non-blank string of at most 512 characters. Anything else throws
    // IllegalArgumentException.
    private fun textOf(map: Map<String, Any?>, key: String): String =
      (map[key] as? String)?.takeIf { it.isNotBlank() && it.length <= 512 }
        ?: throw IllegalArgumentException("Invalid missed alarm $key")

    // Any Number is accepted for fireAtMs and truncated to Long. A missing, non-numeric or
    // out-of-range value throws IllegalArgumentException.
    fun fromMap(input: Map<String, Any?>) = MissedAlarm(
      fireAtMs = (input["fireAtMs"] as? Number)?.toLong()?.also {
        require(it in 1L until 253_402_300_800_000L)
      } ?: throw IllegalArgumentException("Invalid missed alarm fireAtMs"),
      ownerId = textOf(input, "ownerId"),
      id = textOf(input, "id"),
      taskId = textOf(input, "taskId"),
      title = textOf(input, "title"),
    )
  }
}
