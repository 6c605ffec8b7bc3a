/*
 * Window size in pixels plus density, which DuoStateMapper converts to dp.
 */
package expo.modules.timeminduo

data class WindowInput(
  val widthPx: Int,
  val heightPx: Int,
  val density: Float
)
