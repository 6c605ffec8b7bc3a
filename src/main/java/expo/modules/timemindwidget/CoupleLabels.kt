/*
 * Label text comes from an optional JSON object. Missing, null or blank entries are filled from
 * the built-in English table, and `format` fills `{name}` placeholders in whichever text `get`
 * chose.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/**
 * Resolves localized, caller-supplied labels for the Couple Space widget, falling back to
 * English defaults and finally to the key itself.
 */
class CoupleLabels(private val values: JSONObject?) {
  operator fun get(key: String): String {
    // `isNull` is true both for absent keys and for JSON null, so either case ends up as an empty
    // string, as does a null `values`.
    val supplied = values?.takeUnless { it.isNull(key) }?.optString(key, "").orEmpty()
    return supplied.ifBlank { DEFAULTS[key] ?: key }
  }

  fun format(key: String, vararg params: Pair<String, Any>): String {
    var value = get(key)
    // Example: "progress" with done=2, total=5 gives "2 of 5 done". Unmatched placeholders stay
    // literal.
    params.forEach { (name, inserted) ->
      value = value.replace("{$name}", inserted.toString())
    }
    return value
  }

  companion object {
    val DEFAULTS = mapOf(
      "title" to "Couple Space",
      "together" to "Together",
      "day" to "day",
      "days" to "days",
      "daysTogether" to "Day {count} together",
      "missYou" to "Miss you",
      "invite" to "Invite your partner",
      "waiting" to "Waiting for your partner to join",
      "setDate" to "Set the day you got together",
      "locked" to "Upgrade to Pro to show this",
      "ended" to "Couple Space has ended",
      "progress" to "{done} of {total} done",
      "me" to "Me",
    )
  }
}
