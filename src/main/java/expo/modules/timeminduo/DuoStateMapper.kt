/*
 * Turns fold features and window measurements into a plain key-value state: hinge status and
 * angle, window size, and one division per feature, with every length in dp. toState drives the
 * flow by calling hingeStatus, hingeAngle and division, and each of these lengths passes through
 * toDp. isEmulatorBuild stands apart and only reads build strings.
 */
package expo.modules.timeminduo

import kotlin.math.roundToLong

object DuoStateMapper {

  const val FLAT_ANGLE = 180.0
  const val HALF_OPENED_ANGLE = 90.0

  /** Convert a pixel value to dp, rounded to one decimal. */
  fun toDp(px: Int, density: Float): Double {
    // A non-positive or non-finite density falls back to 1, so pixels pass through unchanged; e.g.
    // 300 px at 2.625 gives 1142.86 tenths, rounded to 114.3 dp.
    val scale = if (density > 0f && density.isFinite()) density.toDouble() else 1.0
    return (px / scale * 10.0).roundToLong() / 10.0
  }

  fun hingeStatus(features: List<FoldFeatureInput>): String {
    if (features.isEmpty()) return "none"
    // A single HALF_OPENED feature among several is enough to report partiallyOpen.
    return if (features.any { it.state == FoldState.HALF_OPENED }) "partiallyOpen"
    else "fullyOpen"
  }

  fun hingeAngle(status: String): Double = when (status) {
    "partiallyOpen" -> HALF_OPENED_ANGLE
    "fullyOpen" -> FLAT_ANGLE
    else -> 0.0
  }

  fun division(
    feature: FoldFeatureInput,
    window: WindowInput
  ): Map<String, Any> {
    var left = feature.left
    var top = feature.top
    // maxOf keeps right and bottom no smaller than left and top, so the widths and heights below
    // are never negative.
    var right = maxOf(feature.left, feature.right)
    var bottom = maxOf(feature.top, feature.bottom)

    // A vertical fold with zero height is stretched to the full window height; the next check
    // gives a horizontal one the full width.
    if (feature.orientation == FoldOrientation.VERTICAL && bottom - top <= 0) {
      top = 0
      bottom = window.heightPx
    }
    if (feature.orientation == FoldOrientation.HORIZONTAL && right - left <= 0) {
      left = 0
      right = window.widthPx
    }

    return mapOf(
      "x" to toDp(left, window.density),
      "y" to toDp(top, window.density),
      "width" to toDp(right - left, window.density),
      "height" to toDp(bottom - top, window.density),
      "active" to (feature.state == FoldState.HALF_OPENED || feature.occlusionFull)
    )
  }

  fun toState(
    features: List<FoldFeatureInput>,
    window: WindowInput,
    deviceFoldable: Boolean,
    isEmulator: Boolean
  ): Map<String, Any> {
    val status = hingeStatus(features)
    val divisions = features.map { division(it, window) }
    return mapOf(
      "supported" to (deviceFoldable || features.isNotEmpty()),
      "hasHinge" to features.isNotEmpty(),
      "hingeStatus" to status,
      "hingeAngle" to hingeAngle(status),
      "width" to toDp(window.widthPx, window.density),
      "height" to toDp(window.heightPx, window.density),
      "divisions" to divisions,
      "occlusions" to emptyList<Map<String, Any>>(),
      "isSimulator" to isEmulator
    )
  }

  fun isEmulatorBuild(hardware: String?, fingerprint: String?): Boolean {
    val hardwareName = hardware ?: ""
    val buildFingerprint = fingerprint ?: ""
    return hardwareName == "ranchu" || hardwareName == "goldfish" ||
      buildFingerprint.startsWith("generic") || buildFingerprint.contains("/sdk_gphone")
  }
}
