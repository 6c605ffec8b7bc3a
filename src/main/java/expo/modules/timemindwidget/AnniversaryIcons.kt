package expo.modules.timemindwidget

/** The widget glyph drawn for an anniversary's emoji. */
object AnniversaryIcons {
  private val glyphs = mapOf(
    "✈" to R.drawable.tm_widget_glyph_airplane,
    "💼" to R.drawable.tm_widget_glyph_briefcase,
    "🎂" to R.drawable.tm_widget_glyph_cake,
    "✅" to R.drawable.tm_widget_glyph_check,
    "👶" to R.drawable.tm_widget_glyph_child,
    "💍" to R.drawable.tm_widget_glyph_diamond,
    "💎" to R.drawable.tm_widget_glyph_diamond,
    "🌸" to R.drawable.tm_widget_glyph_flower,
    "🎓" to R.drawable.tm_widget_glyph_graduation,
    "❤" to R.drawable.tm_widget_glyph_heart,
    "💕" to R.drawable.tm_widget_glyph_heart,
    "⏳" to R.drawable.tm_widget_glyph_hourglass,
    "🎉" to R.drawable.tm_widget_glyph_party,
    "🐾" to R.drawable.tm_widget_glyph_paw,
    "✨" to R.drawable.tm_widget_glyph_sparkle,
    "⭐" to R.drawable.tm_widget_glyph_star,
    "☀" to R.drawable.tm_widget_glyph_sun,
  )

  /** The variation selector is ignored ("❤️" is "❤"); no emoji or an unknown one gives the heart. */
  fun glyph(emoji: String?): Int =
    glyphs[emoji?.replace("\uFE0F", "")?.trim()] ?: R.drawable.tm_widget_glyph_heart
}
