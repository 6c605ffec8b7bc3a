package com.welvovel

import android.os.Looper
import expo.modules.ExpoReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsThroughTheReactDelegateChain() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val host = app.reactHost as ExpoReactHost
    assertTrue(host.appContext.started)
    assertEquals(activity, host.appContext.currentActivity)
    assertNotNull(activity.reactActivityDelegate)
  }
}
