/*
 * Runs the fold-posture module inside `AppHarness` with a window of 400 by 600 dp at density 2.
 * Window layouts are fed in by replacing androidx.window's tracker with one that returns a shared
 * flow. Tests publish fold features, drain the main looper and then read `isSupported` or
 * `getState`, or count the onPostureChange events the harness recorded. Setup order matters: the
 * tracker override must be in place before the harness starts the module, and it is reset after
 * each test.
 */
package expo.modules.timeminduo

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.welvovel.AppHarness
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * xhdpi means density 2, so the pixel bounds used below halve into dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
class WelvoVelDuoModuleTest {
  // Window layouts fed through androidx.window's own override of the tracker (window-testing is not served).
  private val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
  /**
   * Created in setUp only after the tracker override is installed.
   */
  private lateinit var harness: AppHarness

  @Before fun setUp() {
    // Every tracker the module obtains is decorated into one that returns `layouts`, whichever
    // activity asks.
    WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
      override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
        override fun windowLayoutInfo(activity: Activity) = layouts
      }
    })
    harness = AppHarness()
  }

  /**
   * Resetting removes the override so later test classes see the real tracker.
   */
  @After fun tearDown() = WindowInfoTracker.reset()

  /**
   * With a replay of 1, tryEmit always succeeds and keeps the latest layout for new collectors.
   * Idling the main looper lets the module process it before the test asserts.
   */
  private fun publish(vararg folds: FoldingFeature) {
    layouts.tryEmit(WindowLayoutInfo(folds.toList()))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Keeps only this module's posture events and extracts their hingeStatus values in order.
   */
  private fun postures() = harness.events.filter { it.first == "WelvoVelDuo" && it.second == "onPostureChange" }
    .map { it.third!!["hingeStatus"] }

  /**
   * A fold at 800 px in a 1200 px tall window, which is x 400 and a full 600 dp height.
   */
  private val halfOpen = Folds.fold(800, 0, 800, 1200, FoldingFeature.State.HALF_OPENED)
  private val flat = Folds.fold(800, 0, 800, 1200, FoldingFeature.State.FLAT)

  @Test fun isSupportedByTheHingeAngleFeature() {
    assertEquals(false, harness.value("WelvoVelDuo", "isSupported"))
    // The hinge-angle sensor feature alone turns isSupported from false to true.
    shadowOf(harness.app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
    assertEquals(true, harness.value("WelvoVelDuo", "isSupported"))
  }

  @Test fun aFoldOnceSeenKeepsTheDeviceSupported() {
    harness.appContext.startObserving("WelvoVelDuo", "onPostureChange")
    publish(flat)
    // An empty layout after a fold has been seen still leaves the device supported.
    publish()
    assertEquals(true, harness.value("WelvoVelDuo", "isSupported"))
  }

  @Test fun getStateDescribesTheWindowAndItsFolds() {
    harness.appContext.startObserving("WelvoVelDuo", "onPostureChange")
    publish(halfOpen)
    // The half-open fold at 800 px becomes an active zero-width division at x 400. There are no
    // occlusions, and Robolectric is not reported as a simulator.
    assertEquals(
      mapOf(
        "supported" to true, "hasHinge" to true, "hingeStatus" to "partiallyOpen", "hingeAngle" to 90.0,
        "width" to 400.0, "height" to 600.0,
        "divisions" to listOf(mapOf("x" to 400.0, "y" to 0.0, "width" to 0.0, "height" to 600.0, "active" to true)),
        "occlusions" to emptyList<Any>(), "isSimulator" to false
      ),
      harness.value("WelvoVelDuo", "getState")
    )
  }

  @Test fun aFlatHingeThatHidesContentIsAnActiveDivision() {
    harness.appContext.startObserving("WelvoVelDuo", "onPostureChange")
    // A fold 40 px wide (780 to 820) gives x 390 and width 20 dp, and is expected to be an active
    // division even though it is flat.
    publish(Folds.fold(780, 0, 820, 1200, FoldingFeature.State.FLAT))
    @Suppress("UNCHECKED_CAST")
    val state = harness.value("WelvoVelDuo", "getState") as Map<String, Any?>
    assertEquals("fullyOpen", state["hingeStatus"])
    assertEquals(listOf(mapOf("x" to 390.0, "y" to 0.0, "width" to 20.0, "height" to 600.0, "active" to true)), state["divisions"])
  }

  @Test fun onPostureChangeIsSentWhileObservedAndInTheForeground() {
    // This layout is published before anyone observes, so it is only replayed once observation
    // starts. That replay produces the first recorded "none".
    publish()
    harness.appContext.startObserving("WelvoVelDuo", "onPostureChange")
    publish(halfOpen)
    // A second identical layout sends nothing new, so only two events exist.
    publish(halfOpen)
    assertEquals(listOf("none", "partiallyOpen"), postures())

    harness.controller.pause()
    // While paused the flat layout is not sent. On resume, after the looper drains, the latest
    // posture "fullyOpen" arrives.
    publish(flat)
    assertEquals(2, postures().size)
    harness.controller.resume()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("fullyOpen", postures().last())

    harness.appContext.stopObserving("WelvoVelDuo", "onPostureChange")
    // After observation stops, new layouts produce no events and the count stays at 3.
    publish(halfOpen)
    assertEquals(3, postures().size)
  }
}
