/*
 * Parses a JSON object into a widget record, returning null instead of a partial record when the
 * id is missing or no usable code remains.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

data class WidgetParcel(
  val id: String,
  val codes: List<String>,
  val place: String,
  val until: String?,
  val dueText: String?,
) {
  companion object {
    fun from(json: JSONObject): WidgetParcel? {
      // JSON null, missing and whitespace-only values all become null, so no field ever holds a
      // blank string.
      fun text(key: String): String? =
        if (json.isNull(key)) null else json.optString(key, "").trim().ifEmpty { null }
      val id = text("id") ?: return null
      val rawCodes = json.optJSONArray("codes") ?: return null
      // Null and blank entries are dropped, duplicates removed, then at most 10 kept; for ["A"," A
      // ","","B"] this gives [A, B].
      val codes = (0 until rawCodes.length()).mapNotNull { index ->
        if (rawCodes.isNull(index)) null else rawCodes.optString(index, "").trim().ifEmpty { null }
      }.distinct().take(10)
      return if (codes.isEmpty()) null else WidgetParcel(
        id = id,
        codes = codes,
        place = text("place") ?: "",
        until = text("until"),
        dueText = text("dueText"),
      )
    }
  }
}
