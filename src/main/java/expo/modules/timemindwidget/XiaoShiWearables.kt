/*
 * Groups the per-slot accessory choices with a wearable, a star-antenna flag and an optional tint.
 */
package expo.modules.timemindwidget

data class XiaoShiWearables(
  val headAccessory: String? = null,
  val eyewearAccessory: String? = null,
  val neckAccessory: String? = null,
  val wearable: String?,
  val starAntenna: Boolean,
  val tint: XiaoShiWearableTint? = null
) {
  /**
   * True only on an exact, case-sensitive match of headAccessory. The wearable field is ignored.
   */
  val santaHat: Boolean get() = headAccessory == "santaHat"

  companion object {
    /**
     * wearable and starAntenna have no defaults, so both must be given.
     */
    val EMPTY = XiaoShiWearables(wearable = null, starAntenna = false)
  }
}
