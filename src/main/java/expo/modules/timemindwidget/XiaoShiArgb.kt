package expo.modules.timemindwidget

/**
 * "#RRGGBB" to an ARGB colour whose alpha is [opacity] (clamped to 0..1) of 255, rounded; e.g.
 * ("#FFFFFF", 0.5) gives 0x80FFFFFF.
 */
internal fun xiaoShiArgb(hex: String, opacity: Double = 1.0): Int {
  val rgb = hex.trim().removePrefix("#").toLong(16).toInt() and 0xFFFFFF
  val alpha = Math.round(opacity.coerceIn(0.0, 1.0) * 255).toInt()
  return (alpha shl 24) or rgb
}
