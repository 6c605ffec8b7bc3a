package expo.modules.timemindwidget

import org.json.JSONArray
import org.json.JSONObject
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * User work countdown settings, including an optional shift schedule
 * (shift types plus weekly, rotation or per-date assignments).
 */
data class WorkCountdownSettings(
    /** Daily shift start, minutes after midnight (0..1439). */
    val startMinutes: Int,
    /** Daily shift end; <= start ⇒ overnight shift ending the next morning. */
    val endMinutes: Int,
    /** Working days of week, 0..6. */
    val workdays: Set<Int>,
    /** Optional payday as day of month (1..31); null = off. */
    val payday: Int?,
    /**
     * How a payday is shifted (see [PaydayShift]). [from] falls back to the
     * legacy `paydayEarlyOnWeekend` flag when no value is given.
     */
    val paydayShift: PaydayShift = PaydayShift.NONE,
    /** Weekdays (0..6) a payday should avoid; defaults to [0, 6]. */
    val paydayAvoidDays: Set<Int> = setOf(0, 6),
    /** Schedule mode; see [WorkScheduleMode]. */
    val mode: WorkScheduleMode = WorkScheduleMode.FIXED,
    /** User shift templates (name + times). */
    val shifts: List<WorkShiftType> = emptyList(),
    /**
     * Weekly template (WEEKLY mode): one shift id per weekday ("" = off).
     * Length 7 invariant.
     */
    val weekly: List<String> = List(7) { "" },
    /** Epoch day (UTC) of the rotation's first day; null if absent or invalid. */
    val rotationStart: Long? = null,
    /** Cyclic rotation (ROTATION mode): shift ids in order. */
    val rotation: List<String> = emptyList(),
    /** Per-date assignments (CUSTOM mode): "YYYY-MM-DD" → shift id. */
    val custom: Map<String, String> = emptyMap(),
    /** Monthly salary; null when not configured. Only set together with [currencyCode]. */
    val monthlySalary: Double? = null,
    /** Three-letter currency code for [monthlySalary]; null when unset. */
    val currencyCode: String? = null,
) {
    /** True when [endMinutes] lies on the next calendar day. */
    val overnight: Boolean get() = endMinutes <= startMinutes

    companion object {
        /**
         * Needs two-digit 24-hour times. "9:00" fails, and "08:30" gives 510.
         */
        private val CLOCK = Regex("""([01]\d|2[0-3]):([0-5]\d)""")
        private val DATE_KEY = Regex("""(\d{4})-(\d{2})-(\d{2})""")

        /** Parses a "YYYY-MM-DD" key into a UTC epoch day; null if malformed or not a real date. */
        fun parseDateKey(value: String?): Long? {
            val match = DATE_KEY.matchEntire(value ?: return null) ?: return null
            val (y, m, d) = match.destructured
            // clear() zeroes every time field, so the instant is exactly midnight UTC and the
            // division below is exact.
            val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"))
                .apply { isLenient = false; clear(); set(y.toInt(), m.toInt() - 1, d.toInt()) }
            // With leniency off, an impossible date such as 2023-02-30 is rejected only when the
            // time is computed, which throws IllegalArgumentException here.
            return try {
                // For example, 1970-01-02 gives 86,400,000 ms, which is epoch day 1.
                cal.timeInMillis / 86_400_000L
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        private const val MAX_SHIFTS = 6
        private const val MAX_ROTATION_DAYS = 28
        private const val NAME_MAX = 20
        /** Parses "HH:mm" into minutes after midnight. */
        fun parseClock(value: String?): Int? {
            val match = CLOCK.matchEntire(value ?: return null) ?: return null
            val (h, m) = match.destructured
            return h.toInt() * 60 + m.toInt()
        }

        /**
         * Accepts 3 or 3.0 but rejects 2.5, NaN and infinity. Huge values saturate in toInt and
         * fail the callers' range checks.
         */
        private fun wholeNumber(value: Any?): Int? {
            val number = value as? Number ?: return null
            val asDouble = number.toDouble()
            if (!asDouble.isFinite() || asDouble % 1.0 != 0.0) return null
            return asDouble.toInt()
        }

        /**
         * Returns null if any entry is not a whole number in 0..6, rejecting the whole array.
         * Duplicates collapse.
         */
        private fun weekdays(array: JSONArray?): Set<Int>? {
            array ?: return null
            val out = mutableListOf<Int>()
            for (i in 0 until array.length()) {
                val day = wholeNumber(array.opt(i)) ?: return null
                if (day !in 0..6) return null
                out.add(day)
            }
            return out.toSet()
        }

        private fun parseShifts(array: JSONArray?): List<WorkShiftType> {
            array ?: return emptyList()
            val parsed = mutableListOf<WorkShiftType>()
            for (i in 0 until array.length()) {
                // The cap counts only accepted shifts, so invalid entries do not use up slots.
                if (parsed.size >= MAX_SHIFTS) break
                val raw = array.optJSONObject(i) ?: continue
                val id = (raw.opt("id") as? String)?.trim().orEmpty()
                val name = (raw.opt("name") as? String)?.trim()?.take(NAME_MAX).orEmpty()
                val start = parseClock(raw.opt("start") as? String)
                val end = parseClock(raw.opt("end") as? String)
                if (id.isEmpty() || id.length > 40 || name.isEmpty() || start == null
                    || end == null || start == end) continue
                // On a duplicate id the first valid entry wins.
                if (parsed.none { it.id == id }) parsed.add(WorkShiftType(id, name, start, end))
            }
            return parsed
        }

        /** Parses settings from the config JSON; null if required fields are missing or invalid. */
        fun from(json: JSONObject?): WorkCountdownSettings? {
            json ?: return null
            // isNull covers both a missing key and JSON null, so optString never yields "null"
            // here.
            val start = parseClock(if (json.isNull("start")) null else json.optString("start"))
            val end = parseClock(if (json.isNull("end")) null else json.optString("end"))
            if (start == null || end == null || start == end) return null  // start == end ⇒ 0-minute shift
            val workdays = weekdays(json.optJSONArray("workdays"))
            if (workdays == null || workdays.isEmpty()) return null

            // A payday that is present but not a whole number in 1..31 rejects the whole settings
            // object instead of just turning payday off.
            val payday = if (!json.has("payday") || json.isNull("payday")) null
            else wholeNumber(json.opt("payday"))?.takeIf { it in 1..31 } ?: return null

            val shifts = parseShifts(json.optJSONArray("shifts"))
            val shiftIds = shifts.map { it.id }.toSet()
            // Unknown or non-string ids map to "", meaning off, so every schedule references only
            // parsed shifts.
            fun shiftId(value: Any?) =
                (value as? String)?.takeIf { it in shiftIds } ?: ""

            val weeklyArray = json.optJSONArray("weekly")
            // A weekly array of the wrong length is dropped entirely, keeping the length-7
            // invariant.
            val weekly = if (weeklyArray != null && weeklyArray.length() == 7)
                List(7) { shiftId(weeklyArray.opt(it)) }
            else List(7) { "" }

            val rotationArray = json.optJSONArray("rotation")
            // An over-long rotation becomes empty, which forces ROTATION mode back to FIXED below.
            val rotation = if (rotationArray == null || rotationArray.length() > MAX_ROTATION_DAYS)
                emptyList()
            else List(rotationArray.length()) { shiftId(rotationArray.opt(it)) }
            val rotationStart = parseDateKey(json.opt("rotationStart") as? String)

            val custom = LinkedHashMap<String, String>()
            val customObject = json.optJSONObject("custom")
            if (customObject != null) {
                val keys = customObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val id = shiftId(customObject.opt(key))
                    // Entries with malformed dates or unknown shifts are dropped. Insertion order
                    // follows the JSON keys.
                    if (id.isNotEmpty() && parseDateKey(key) != null) custom[key] = id
                }
            }

            // Order matters here: any non-FIXED mode without shifts falls back first, then
            // ROTATION also needs a rotation and a valid start day.
            val rawMode = WorkScheduleMode.from(json.opt("mode") as? String)
            val mode = when {
                rawMode != WorkScheduleMode.FIXED && shifts.isEmpty() -> WorkScheduleMode.FIXED
                rawMode == WorkScheduleMode.ROTATION &&
                    (rotation.isEmpty() || rotationStart == null) -> WorkScheduleMode.FIXED
                else -> rawMode
            }

            // An explicit paydayShift wins. The legacy flag applies only when paydayShift gives no
            // value.
            val paydayShift = PaydayShift.from(json.opt("paydayShift") as? String)
                ?: if (json.optBoolean("paydayEarlyOnWeekend", false)) PaydayShift.EARLY
                else PaydayShift.NONE
            // An empty array yields an empty set (avoid nothing); only a missing or invalid array
            // gets the default.
            val paydayAvoidDays = weekdays(json.optJSONArray("paydayAvoidDays")) ?: setOf(0, 6)

            // Salary pair: both keys must be present and valid, else both null —
            // a half-set pair is treated as unconfigured.
            val monthlySalary = (json.opt("monthlySalary") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it > 0.0 && it <= 1_000_000_000.0 }
            // Only three uppercase letters are accepted, so "usd" counts as unset.
            val currencyCode = (json.opt("currencyCode") as? String)
                ?.takeIf { c -> Regex("[A-Z]{3}").matches(c) }
            val salaryPair = if (monthlySalary != null && currencyCode != null)
                monthlySalary to currencyCode
            else null to null

            return WorkCountdownSettings(
                startMinutes = start,
                endMinutes = end,
                workdays = workdays,
                payday = payday,
                paydayShift = paydayShift,
                paydayAvoidDays = paydayAvoidDays,
                mode = mode,
                shifts = shifts,
                weekly = weekly,
                rotationStart = rotationStart,
                rotation = rotation,
                custom = custom,
                monthlySalary = salaryPair.first,
                currencyCode = salaryPair.second,
            )
        }
    }
}
