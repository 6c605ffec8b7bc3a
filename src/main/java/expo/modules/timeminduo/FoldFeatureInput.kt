/*
 * Pixel bounds, state and orientation of one fold, as division reads them.
 */
package expo.modules.timeminduo

data class FoldFeatureInput(
  val state: FoldState,
  val orientation: FoldOrientation,
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
  val occlusionFull: Boolean = false
)
