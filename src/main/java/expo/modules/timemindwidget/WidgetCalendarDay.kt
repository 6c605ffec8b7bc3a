/*
 * Parses one snapshot day into its date key and entries, returning null when the key fails strict
 * parsing or the entries array is missing.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/** Entries that mirror one local WelvoVel dateKey. */
data class WidgetCalendarDay(
    val dateKey: String,
    val entries: List<WidgetCalendarEntry>,
) {
    companion object {
        fun from(json: JSONObject): WidgetCalendarDay? {
            val dateKey = json.optString("dateKey", "")
            // Days without a valid date key are skipped.
            WidgetCalendar.parseDayKey(dateKey) ?: return null
            val rawEntries = json.optJSONArray("entries") ?: return null
            return WidgetCalendarDay(
                dateKey = dateKey,
                entries = (0 until rawEntries.length()).mapNotNull {
                    // Items that are not objects, and entries that WidgetCalendarEntry.from
                    // rejects, are dropped; distinctBy then keeps the first entry for each id.
                    rawEntries.optJSONObject(it)?.let(WidgetCalendarEntry::from)
                }.distinctBy { it.id },
            )
        }
    }
}
