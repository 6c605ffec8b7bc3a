package com.welvovel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WelvoVelDensityTest {
  @Test
  fun targetDensityFitsTheShortSideAboveTheFloor() {
    assertEquals(443, WelvoVelDensity.targetDensityDpi(480, 1080))
    // Wide enough already: no change.
    assertEquals(0, WelvoVelDensity.targetDensityDpi(480, 1440))
    // Never below 80% of the reported density (rounded up).
    assertEquals(384, WelvoVelDensity.targetDensityDpi(480, 720))
    // Unknown sizes, and tiny densities that round back up, give no change.
    assertEquals(0, WelvoVelDensity.targetDensityDpi(0, 1080))
    assertEquals(0, WelvoVelDensity.targetDensityDpi(1, 1))
  }

  // Robolectric's default screen (320 px short side at 160 dpi) is adjusted to 131 dpi, so the
  // application hands out configuration-context resources instead of its base ones.
  @Test
  fun smallScreenGivesTheApplicationAdjustedResources() {
    val app = AppHarness().app
    assertNotSame(app.baseContext.resources, app.resources)
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp-xxhdpi")
  fun wideScreenKeepsTheBaseResources() {
    val app = AppHarness().app
    assertSame(app.baseContext.resources, app.resources)
  }

  @Test
  @Config(qualifiers = "sw600dp-w600dp-h900dp-mdpi")
  fun tabletsAreLeftAlone() {
    val app = AppHarness().app
    assertSame(app.baseContext.resources, app.resources)
  }
}
