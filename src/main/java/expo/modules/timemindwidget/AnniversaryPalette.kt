package expo.modules.timemindwidget

import kotlin.math.pow

/**
 * Fixed colour palettes for the anniversary widget card.
 *
 * Every hue below is a fixed literal. Panel *text* is not stored in the palette; it is
 * derived from the fill colour by `textOn`.
 */
internal object AnniversaryPalette {
  data class Tone(
    val lightBackground: Int,
    val lightForeground: Int,
    val darkBackground: Int,
    val darkForeground: Int,
  )

  /**
   * Panel skin derived from a palette's tone. The fill is per-theme; the text is derived
   * from the fill via [textOn].
   */
  data class Panel(
    val lightFill: Int,
    val darkFill: Int,
    val lightText: Int,
    val darkText: Int,
    val lightChip: Int,
    val lightChipText: Int,
    val darkChip: Int,
    val darkChipText: Int,
  )

  /** Adds full alpha to a `0xRRGGBB` literal and returns the int bit pattern. */
  private fun rgb(color: Long): Int = (color or 0xFF000000L).toInt()

  private val TONES = mapOf(
    "mint" to Tone(rgb(0xE3F4F1), rgb(0x0F766E), rgb(0x123B37), rgb(0x5EEAD4)),
    "pink" to Tone(rgb(0xFCE7F3), rgb(0xBE185D), rgb(0x3B1426), rgb(0xF9A8D4)),
    "coral" to Tone(rgb(0xFFE4DC), rgb(0xC2410C), rgb(0x3A1A12), rgb(0xFDBA9C)),
    "amber" to Tone(rgb(0xFEF3C7), rgb(0xB45309), rgb(0x33240A), rgb(0xFCD34D)),
    "sky" to Tone(rgb(0xE0F2FE), rgb(0x0369A1), rgb(0x0C2A3D), rgb(0x7DD3FC)),
    "violet" to Tone(rgb(0xEDE9FE), rgb(0x6D28D9), rgb(0x251A3F), rgb(0xC4B5FD)),
  )

  val NAMES = TONES.keys

  /** Fallback tone for unknown palette names. */
  private val DEFAULT = Tone(rgb(0xF2EEE5), rgb(0x0F766E), rgb(0x2C2C2E), rgb(0x5EEAD4))

  /**
   * Null and unknown names both resolve to DEFAULT and never throw.
   */
  fun tone(name: String?): Tone = TONES[name] ?: DEFAULT

  /** Minimum contrast white text needs against a fill to be used by [textOn]. */
  private const val MIN_CONTRAST = 3.0

  /** Opaque white (`0xFFFFFFFF`). */
  private const val WHITE = -1

  /** White when it reaches [MIN_CONTRAST] against `fill`, otherwise the `deep` colour. */
  fun textOn(fill: Int, deep: Int): Int {
    // White has luminance 1.0, so the threshold is met when (1.05) / (L + 0.05) >= 3, that is when
    // the fill luminance L is at most 0.3. Lighter fills get `deep`.
    return if (contrast(WHITE, fill) >= MIN_CONTRAST) WHITE else deep
  }

  /** WCAG 2.x contrast ratio in [1, 21] between two `0xFFRRGGBB` colours. */
  fun contrast(a: Int, b: Int): Double {
    val la = luminance(a)
    val lb = luminance(b)
    // The result is the same whichever argument is lighter. White against black gives 1.05 / 0.05
    // = 21.
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
  }

  private fun channelLuminance(argb: Int, shift: Int): Double {
    // Alpha is never read. Only the 8-bit channel at `shift` is scaled to [0, 1].
    val channel = ((argb shr shift) and 0xFF) / 255.0
    return if (channel <= 0.03928) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
  }

  /**
   * The weights sum to 1, so white is 1.0 and black is 0.0.
   */
  private fun luminance(argb: Int): Double =
    0.2126 * channelLuminance(argb, 16) + 0.7152 * channelLuminance(argb, 8) + 0.0722 * channelLuminance(argb, 0)

  /**
   * Stored without alpha. `rgb` makes each colour opaque in `panel`.
   */
  private data class PanelSpec(val lightFill: Long, val darkFill: Long, val deep: Long)

  private val PANELS = mapOf(
    "mint" to PanelSpec(0x1D9E75, 0x0F6E56, 0x04342C),
    "pink" to PanelSpec(0xD4537E, 0x993556, 0x72243E),
    "coral" to PanelSpec(0xD85A30, 0x993C1D, 0x712B13),
    "amber" to PanelSpec(0xEF9F27, 0x854F0B, 0x633806),
    "sky" to PanelSpec(0x85B7EB, 0x185FA5, 0x0C447C),
    "violet" to PanelSpec(0x7F77DD, 0x534AB7, 0x3C3489),
  )

  /** Resolve the palette to its panel skin (unknown names fall back to "mint"). */
  fun panel(name: String?): Panel {
    // Null or unknown names fall back to "mint", unlike `tone`, which falls back to DEFAULT. Every
    // PANELS key must also be in TONES, or `getValue` below throws.
    val key = if (name != null && PANELS.containsKey(name)) name else "mint"
    val spec = PANELS.getValue(key)
    val tone = TONES.getValue(key)
    val lightFill = rgb(spec.lightFill)
    val darkFill = rgb(spec.darkFill)
    val deep = rgb(spec.deep)
    return Panel(
      lightFill = lightFill,
      darkFill = darkFill,
      // Derived, not hand-picked: white where it contrasts enough with the fill,
      // otherwise the deep colour.
      lightText = textOn(lightFill, deep),
      darkText = textOn(darkFill, deep),
      lightChip = tone.lightBackground,
      lightChipText = deep,
      darkChip = tone.darkBackground,
      darkChipText = tone.darkForeground,
    )
  }
}
