/*
 * Holds one alarm as an immutable value that is checked on the way in and serialized two ways.
 * fromMap builds a fresh pending plan from caller input, and fromJson restores a stored plan by
 * running the same checks and then adding the stored state, generation, snooze flag and ring
 * start. toJson writes every field that fromJson reads back, while toMap gives a smaller view.
 */
package expo.modules.timemindalarm

import org.json.JSONObject
import java.util.UUID

/**
 * generation defaults to a new random UUID on every construction, so each plan from fromMap gets
 * its own value, and copy keeps it.
 */
internal data class AlarmPlan(
    val id: String,
    val taskId: String,
    val title: String,
    val fireAtMs: Long,
    val sourceAtMs: Long,
    val stopLabel: String,
    val snoozeLabel: String,
    val ownerId: String,
    val generation: String = UUID.randomUUID().toString(),
    val state: String = PENDING,
    val snoozed: Boolean = false,
    val ringStartedAtMs: Long = 0,
) {
    /**
     * Compares only identity and source time, so a plan whose title, labels, fireAtMs, state or
     * generation changed still matches.
     */
    fun sameSource(other: AlarmPlan): Boolean = id == other.id &&
        taskId == other.taskId &&
        ownerId == other.ownerId &&
        sourceAtMs == other.sourceAtMs

    /**
     * Takes only display text from other and keeps this plan's timing, state, snooze flag and
     * generation.
     */
    fun withMetadata(other: AlarmPlan): AlarmPlan = copy(
        title = other.title,
        stopLabel = other.stopLabel,
        snoozeLabel = other.snoozeLabel,
    )

    /**
     * ringing is derived from state, so the consumed and failed states both appear as false here.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "taskId" to taskId,
        "title" to title,
        "fireAtMs" to fireAtMs,
        "sourceAtMs" to sourceAtMs,
        "stopLabel" to stopLabel,
        "snoozeLabel" to snoozeLabel,
        "ownerId" to ownerId,
        "snoozed" to snoozed,
        "ringing" to (state == RINGING),
    )

    fun toJson(): JSONObject = JSONObject(toMap())
        .put("generation", generation)
        .put("state", state)
        .put("ringStartedAtMs", ringStartedAtMs)

    companion object {
        const val PENDING = "pending"
        const val RINGING = "ringing"
        const val CONSUMED = "consumed"
        const val FAILED = "failed"

        // The result always has the default state PENDING, snoozed false and ringStartedAtMs 0.
        fun fromMap(ownerId: String, input: Map<String, Any?>): AlarmPlan = AlarmPlan(
            id = input.requireText("id", 512),
            taskId = input.requireText("taskId", 512),
            title = input.requireText("title", 512),
            fireAtMs = input.requireTimestamp("fireAtMs"),
            sourceAtMs = input.requireTimestamp("sourceAtMs"),
            stopLabel = input.requireText("stopLabel", 128),
            snoozeLabel = input.requireText("snoozeLabel", 128),
            ownerId = ownerId,
        )

        fun fromJson(json: JSONObject): AlarmPlan {
            val base = fromMap(
                json.getString("ownerId"),
                mapOf(
                    "id" to json.get("id"),
                    "taskId" to json.get("taskId"),
                    "title" to json.get("title"),
                    "fireAtMs" to json.get("fireAtMs"),
                    "sourceAtMs" to json.get("sourceAtMs"),
                    "stopLabel" to json.get("stopLabel"),
                    "snoozeLabel" to json.get("snoozeLabel"),
                ),
            )
            val state = json.getString("state")
            // Any other state string throws IllegalArgumentException.
            require(state in setOf(PENDING, RINGING, CONSUMED, FAILED))
            val generation = json.getString("generation")
            require(generation.isNotBlank() && generation.length <= 64)
            return base.copy(
                generation = generation,
                state = state,
                snoozed = json.optBoolean("snoozed"),
                ringStartedAtMs = json.optLong("ringStartedAtMs"),
            )
        }

        private fun Map<String, Any?>.requireText(key: String, maxLength: Int): String {
            val value = this[key] as? String
            // Null, non-string, empty or whitespace-only values fail, and so does a 513-character
            // id.
            require(!value.isNullOrBlank() && value.length <= maxLength) { "Invalid alarm $key" }
            return value
        }

        private fun Map<String, Any?>.requireTimestamp(key: String): Long {
            val value = (this[key] as? Number)
                ?: throw IllegalArgumentException("Invalid alarm $key")
            // Converting through Double accepts any Number type, and the modulo check rejects
            // fractions: 1700000000000 passes, 1.5 fails.
            val numeric = value.toDouble()
            // Upper bound is 10000-01-01T00:00:00Z in epoch milliseconds.
            require(numeric.isFinite() && numeric > 0 && numeric < 253402300800000.0 && numeric % 1.0 == 0.0)
            return numeric.toLong()
        }
    }
}
