/*
 * Resolves display strings by key from an optional JSONObject, falling back to DEFAULTS and then
 * to the key itself.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/** App-supplied display strings (JSONObject), with sensible defaults. */
class ParcelLabels(private val values: JSONObject?) {
  operator fun get(key: String): String {
    // A null, missing or blank JSON value counts as absent, so the default is used.
    val custom = values?.takeUnless { it.isNull(key) }?.optString(key, "")
    return if (custom.isNullOrBlank()) DEFAULTS[key] ?: key else custom
  }

  fun more(count: Int): String = get("more").replace("{count}", count.toString())

  companion object {
    val DEFAULTS = mapOf(
      "title" to "Pickups",
      "empty" to "No parcels to pick up",
      "more" to "{count} more",
      "signedOut" to "Open WelvoVel to see your tasks",
    )
  }
}
