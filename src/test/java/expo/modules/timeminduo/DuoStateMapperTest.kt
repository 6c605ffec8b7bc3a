/*
 * Checks `DuoStateMapper`'s pure conversions from fold features and window sizes to the values the
 * module reports. Pixels are converted to dp, fold states to a hinge status and angle, and fold
 * bounds to a division rectangle within the window. The full state map is built for a foldable
 * device with no fold, and builds are told apart as emulator or not. Each test feeds plain inputs
 * and compares exact numbers, so the rounding and clamping rules are pinned down here.
 */
package expo.modules.timeminduo

import org.junit.Assert.assertEquals
import org.junit.Test

class DuoStateMapperTest {
  /**
   * 1000 by 2000 px at density 2, which is 500 by 1000 dp.
   */
  private val window = WindowInput(1000, 2000, 2f)
  private fun fold(state: FoldState, orientation: FoldOrientation, l: Int, t: Int, r: Int, b: Int, full: Boolean = false) =
    FoldFeatureInput(state, orientation, l, t, r, b, full)

  @Test fun dpRoundsToOneDecimalAndABadDensityLeavesPixels() {
    // 1000 / 3 = 333.33 dp rounds to 333.3. A zero or NaN density returns the pixel count
    // unchanged.
    assertEquals(333.3, DuoStateMapper.toDp(1000, 3f), 0.0)
    assertEquals(1000.0, DuoStateMapper.toDp(1000, 0f), 0.0)
    assertEquals(1000.0, DuoStateMapper.toDp(1000, Float.NaN), 0.0)
  }

  @Test fun anyHalfOpenedFoldMakesThePosturePartiallyOpen() {
    val flat = fold(FoldState.FLAT, FoldOrientation.VERTICAL, 500, 0, 500, 2000)
    val half = flat.copy(state = FoldState.HALF_OPENED)
    // No folds gives "none" at 0. Only flat folds give "fullyOpen" at 180, and a single
    // half-opened fold among flat ones gives "partiallyOpen" at 90.
    assertEquals("none" to 0.0, DuoStateMapper.hingeStatus(emptyList()).let { it to DuoStateMapper.hingeAngle(it) })
    assertEquals("fullyOpen" to 180.0, DuoStateMapper.hingeStatus(listOf(flat)).let { it to DuoStateMapper.hingeAngle(it) })
    assertEquals("partiallyOpen" to 90.0, DuoStateMapper.hingeStatus(listOf(flat, half)).let { it to DuoStateMapper.hingeAngle(it) })
  }

  @Test fun zeroThicknessFoldsSpanTheWindowAndReversedBoundsAreClamped() {
    // A vertical fold with equal left and right at 500 px becomes x 250 and width 0 dp. It spans
    // the full 1000 dp height whatever its top and bottom, and a flat fold with the last flag
    // false is inactive.
    assertEquals(
      mapOf("x" to 250.0, "y" to 0.0, "width" to 0.0, "height" to 1000.0, "active" to false),
      DuoStateMapper.division(fold(FoldState.FLAT, FoldOrientation.VERTICAL, 500, 40, 500, 40), window)
    )
    // A horizontal fold at 1000 px becomes y 500 and spans the full 500 dp width even though its
    // right bound is below its left one.
    assertEquals(
      mapOf("x" to 0.0, "y" to 500.0, "width" to 500.0, "height" to 0.0, "active" to true),
      DuoStateMapper.division(fold(FoldState.FLAT, FoldOrientation.HORIZONTAL, 300, 1000, 100, 1000, full = true), window)
    )
    // Reversed bounds start at the left edge: 480 px gives x 240 with width 0. Being half-opened
    // makes the division active.
    assertEquals(
      mapOf("x" to 240.0, "y" to 0.0, "width" to 0.0, "height" to 1000.0, "active" to true),
      DuoStateMapper.division(fold(FoldState.HALF_OPENED, FoldOrientation.VERTICAL, 480, 2000, 400, 0), window)
    )
  }

  @Test fun aFoldableDeviceIsSupportedWithoutAHinge() {
    // With no fold reported, the foldable flag alone makes the state supported while hasHinge
    // stays false. The size is the window in dp.
    val state = DuoStateMapper.toState(emptyList(), window, deviceFoldable = true, isEmulator = false)
    assertEquals(listOf(true, false, 500.0, 1000.0), listOf(state["supported"], state["hasHinge"], state["width"], state["height"]))
  }

  @Test fun emulatorBuildsAreKnownByHardwareOrFingerprint() {
    // The hardware names ranchu and goldfish count as emulators even with null or empty
    // fingerprints. Two sdk fingerprints count, while a device fingerprint and all-null input do
    // not.
    assertEquals(
      listOf(true, true, true, true, false, false),
      listOf(
        DuoStateMapper.isEmulatorBuild("ranchu", null), DuoStateMapper.isEmulatorBuild("goldfish", ""),
        DuoStateMapper.isEmulatorBuild("qcom", "generic/sdk/x86"), DuoStateMapper.isEmulatorBuild("qcom", "google/sdk_gphone64_x86_64/emu"),
        DuoStateMapper.isEmulatorBuild("qcom", "google/oriole/oriole"), DuoStateMapper.isEmulatorBuild(null, null)
      )
    )
  }
}
