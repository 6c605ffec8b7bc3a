/*
 * Optional color strings, each named like a color-key suffix, for example bandColor.
 */
package expo.modules.timemindwidget

data class XiaoShiWearableTint(
  val color: String? = null,
  val center: String? = null,
  val bandColor: String? = null,
  val star: String? = null
)
