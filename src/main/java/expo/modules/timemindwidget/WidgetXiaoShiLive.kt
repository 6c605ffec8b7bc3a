/*
 * Builds an immutable snapshot of the XiaoShi live state from a JSON object. Missing, null or
 * blank fields become nulls or fixed defaults, so the decay and ambient-effect resolvers never
 * read raw JSON.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

data class WidgetXiaoShiLive(
  val customName: String?,
  val holidayAutoDress: Boolean,
  val easterEggsEnabled: Boolean,
  val holidayOverlay: String?,
  val easterEgg: String?,
  val streakDay: Int,
  val streakTier: String,
  val streakProp: String,
  val streakParticle: String,
  val streakMilestone: String?,
  val streakRisk: String,
  val lastActiveAt: Long,
  val livePose: String?,
) {
  companion object {
    /**
     * Returns null for a missing key, a JSON null or a string that is blank after trimming; any
     * other value comes back trimmed.
     */
    private fun JSONObject.optStr(key: String): String? {
      if (isNull(key)) return null
      val text = optString(key, "").trim()
      return if (text.isNotEmpty()) text else null
    }

    fun from(json: JSONObject?): WidgetXiaoShiLive? {
      if (json == null) return null
      // The booleans default to true when absent. The numbers are read as doubles and truncated,
      // and NaN, infinite or negative values become zero, so a streakDay of 4.9 gives 4 and -2
      // gives 0.
      return WidgetXiaoShiLive(
        customName = json.optStr("customName"),
        holidayAutoDress = json.optBoolean("holidayAutoDress", true),
        easterEggsEnabled = json.optBoolean("easterEggsEnabled", true),
        holidayOverlay = json.optStr("holidayOverlay"),
        easterEgg = json.optStr("easterEgg"),
        streakDay = json.optDouble("streakDay", 0.0).takeIf { it.isFinite() && it >= 0 }?.toInt() ?: 0,
        streakTier = json.optStr("streakTier") ?: "none",
        streakProp = json.optStr("streakProp") ?: "classicChocChip",
        streakParticle = json.optStr("streakParticle") ?: "none",
        streakMilestone = json.optStr("streakMilestone"),
        streakRisk = json.optStr("streakRisk") ?: "safe",
        lastActiveAt = json.optDouble("lastActiveAt", 0.0).takeIf { it.isFinite() && it >= 0 }?.toLong() ?: 0L,
        livePose = json.optStr("livePose"),
      )
    }
  }
}
