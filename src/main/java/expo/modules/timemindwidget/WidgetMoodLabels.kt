/*
 * Resolves display labels against the snapshot's labels object, falling back per key to DEFAULTS
 * and then to the key itself.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * The 11 mood display strings, resolved against the snapshot with an English fallback per key;
 * an unknown key falls back to the key itself.
 */
class WidgetMoodLabels(
  private val values: JSONObject?
) {
  operator fun get(key: String): String {
    // A null values object, a missing key, JSON null or a blank string all use the fallback. For
    // example, "idle" gives "Calm" and an unknown "foo" gives "foo".
    val value = values?.takeIf { !it.isNull(key) }?.optString(key, "")
    return if (value.isNullOrBlank()) DEFAULTS[key] ?: key else value
  }

  companion object {
    val DEFAULTS = mapOf(
      "question" to "How are you today?",
      "prompt" to "Tap a face to log your mood",
      "excited" to "Excited",
      "happy" to "Happy",
      "idle" to "Calm",
      "thinking" to "Thoughtful",
      "sleepy" to "Sleepy",
      "alert" to "Anxious",
      "concerned" to "Stressed",
      "sad" to "Sad",
      "angry" to "Angry"
    )
  }
}
