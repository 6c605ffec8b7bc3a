package expo.modules.timemindwidget

/**
 * The hex paints and opacities a skin applies to the Xiao Shi sprite.
 */
data class XiaoShiSkinColors(
  val outline: String, val body: String, val bodyShade: String,
  val gloss: String, val glossOpacity: Double, val shadow: String,
  val shadowOpacity: Double, val tongue: String, val feature: String,
  val highlight: String, val cheek: String, val cheekOpacity: Double,
  val knob: String, val tear: String, val anger: String
)
