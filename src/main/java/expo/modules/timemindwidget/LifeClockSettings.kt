/*
 * Builds settings from JSON only when birthDate parses as a valid date, storing it re-formatted
 * and the lifespan passed through LifeClock.normalizeLifespan.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

data class LifeClockSettings(val birthDate: String, val lifespanYears: Int) {
  companion object {
    fun from(json: JSONObject?): LifeClockSettings? {
      val birthDate = LifeClockDate.parse(if (json?.isNull("birthDate") == true) null else json?.optString("birthDate"))
          ?: return null
      return LifeClockSettings(birthDate.format(), LifeClock.normalizeLifespan(json?.opt("lifespanYears")))
    }
  }
}
