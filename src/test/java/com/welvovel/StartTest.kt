/*
 * Starts the app through AppHarness. Checks that the React Native entry point loaded and that the
 * Expo app context started with MainActivity as its current activity. Also checks that it holds as
 * many modules as ExpoModulesPackageList lists.
 */
package com.welvovel

import com.facebook.react.ReactNativeApplicationEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsThroughTheReactDelegateChain() {
    val harness = AppHarness()
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertTrue(harness.appContext.started)
    assertEquals(harness.activity, harness.appContext.currentActivity)
    assertEquals(
      expo.modules.ExpoModulesPackageList().getModulesList().size,
      harness.appContext.modules.size
    )
  }
}
