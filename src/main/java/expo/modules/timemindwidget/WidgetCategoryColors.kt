package expo.modules.timemindwidget

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import org.json.JSONObject

/**
 * Jäsentää kategorioiden värit ja renderöi otsikon eteen värillisen merkin.
 * - `parse`: JSON → kategorianimi → ARGB-int (`#RRGGBB` → läpinäkymätön ARGB); virheelliset arvot
 *   ohitetaan.
 * - `title`: "● Otsikko" rikkaana `CharSequence`-otsikkona. Merkki on BULLET (U+25CF), väritetty
 *   `ForegroundColorSpan`illa ja pienennetty `RelativeSizeSpan`illa.
 */
object WidgetCategoryColors {
  /**
   * The trailing space separates the bullet from the title, and only the bullet at index 0 gets
   * styled.
   */
  private const val DOT = "\u25cf "

  fun parse(json: JSONObject?): Map<String, Int> {
    if (json == null) return emptyMap()
    val out = HashMap<String, Int>()
    val keys = json.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // Values that are not strings, such as numbers, yield null and the key is skipped.
      val hex = if (json.isNull(key)) null else json.opt(key) as? String
      parseHex(hex)?.let { out[key] = it }
    }
    return out
  }

  /**
   * Accepts only "#RRGGBB" in either letter case. Three-digit and eight-digit alpha forms are
   * rejected. For example, "#336699" becomes 0xFF336699.
   */
  fun parseHex(raw: String?): Int? {
    val trimmed = raw?.trim() ?: return null
    if (trimmed.length != 7 || trimmed[0] != '#') return null
    val hex = trimmed.substring(1)
    if (!hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return null
    // Täysi alfa, jotta väri on läpinäkymätön.
    return (0xff000000.toInt()) or hex.toInt(16)
  }

  fun colorFor(colors: Map<String, Int>, category: String): Int? =
    if (colors.isEmpty()) null else colors[category]

  /**
   * "● Otsikko" -rich-otsikko. Jos kategorian väriä ei ole, palautetaan pelkkä otsikko. Väritetty
   * osa on vain ●-merkki, ei sitä seuraava väli eikä otsikko.
   */
  fun title(colors: Map<String, Int>, category: String, title: String): CharSequence {
    // A category without a color returns the plain title, with no bullet.
    val color = colorFor(colors, category) ?: return title
    val styled = SpannableStringBuilder(DOT).append(title)
    // The range 0..1 covers only the bullet. With EXCLUSIVE_EXCLUSIVE, text inserted at either
    // edge does not take the span.
    styled.setSpan(
      ForegroundColorSpan(color),
      0,
      1,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    styled.setSpan(
      RelativeSizeSpan(0.8f),
      0,
      1,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return styled
  }
}
