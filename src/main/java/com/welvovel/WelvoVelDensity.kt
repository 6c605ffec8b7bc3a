package com.welvovel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import com.facebook.react.uimanager.DisplayMetricsHolder

/**
 * Lowers the density on small screens so that the shortest side spans at
 * least MIN_WIDTH_DP logical pixels, never going below MIN_SCALE_PERCENT of
 * the reported density. Screens whose smallest width is MAX_SMALLEST_WIDTH_DP
 * or more, and foldables, are left unchanged.
 *
 * The adjustment is applied through context-override Configurations: in
 * [wrapActivityContext] for the Activity and in [applicationResources] for
 * the Application context.
 */
object WelvoVelDensity {
  const val MIN_WIDTH_DP = 390
  const val MAX_SMALLEST_WIDTH_DP = 600
  const val MIN_SCALE_PERCENT = 80

  /**
   * The adjusted density for a display of the given density and short side,
   * or 0 when no adjustment applies.
   */
  @JvmStatic
  fun targetDensityDpi(densityDpi: Int, shortSidePx: Int): Int {
    if (densityDpi <= 0 || shortSidePx <= 0) return 0
    // Long math so the products cannot overflow.
    val shortSideDpTimesDpi = shortSidePx.toLong() * DisplayMetrics.DENSITY_DEFAULT
    // For example, 1080 px at 480 dpi gives 172800 against 187200, so the density is adjusted.
    if (shortSideDpTimesDpi >= densityDpi.toLong() * MIN_WIDTH_DP) return 0
    // Fit MIN_WIDTH_DP across the shortest side, but never go below
    // MIN_SCALE_PERCENT of the reported density (rounded up).
    val target = maxOf((shortSideDpTimesDpi / MIN_WIDTH_DP).toInt(), (densityDpi * MIN_SCALE_PERCENT + 99) / 100)
    // The result is either 0 or strictly below densityDpi; very small densities can round back up
    // to densityDpi.
    return if (target < densityDpi) target else 0
  }

  private class AppState(
    val densityDpi: Int,
    val smallestWidthDp: Int,
    val targetDpi: Int,
    // Adjusted resources for the Application context; null when no
    // adjustment applies.
    val resources: Resources?
  )

  /**
   * Volatile because these are read and written from more than one thread.
   */
  @Volatile private var appState: AppState? = null
  @Volatile private var foldable: Boolean? = null
  /**
   * Per thread, so a nested call on another thread still resolves normally.
   */
  private val resolving = ThreadLocal<Boolean>()

  /** Context override for the Activity. */
  @JvmStatic
  fun wrapActivityContext(base: Context): Context {
    @Suppress("DEPRECATION")
    val configuration = base.resources.configuration
    val target = targetFor(base, configuration)
    // 0 means no adjustment, and the context is returned unchanged.
    if (target == 0) return base
    return base.createConfigurationContext(overrideFor(target))
  }

  /**
   * Recreates the Activity when the adjustment for the new configuration
   * differs from the one in effect.
   */
  @JvmStatic
  fun onActivityConfigurationChanged(activity: Activity, newConfig: Configuration) {
    val oldDensity = activity.resources.configuration.densityDpi
    // A density differing from newConfig's means our override is in effect: e.g. resources at 443
    // with newConfig at 480 give 443, and a target of 443 means no recreate.
    val oldEffective = oldDensity.takeIf { it != newConfig.densityDpi } ?: 0
    if (targetFor(activity, newConfig) == oldEffective) return
    activity.recreate()
  }

  /**
   * Resources for the Application context, adjusted to the target density.
   * The result is cached per density and smallest screen width; [resolving]
   * guards against re-entry on the same thread while the resources are being
   * created, during which the base resources are returned.
   */
  @JvmStatic
  fun applicationResources(app: Application, base: Resources): Resources {
    @Suppress("DEPRECATION")
    val configuration = base.configuration
    val cached = appState
    if (cached != null &&
      cached.densityDpi == configuration.densityDpi &&
      cached.smallestWidthDp == configuration.smallestScreenWidthDp
    ) {
      // Cache hit: same density and smallest width as the snapshot.
      return cached.resources ?: base
    }
    // A nested call on this thread while resolving gets the base resources instead of recursing.
    if (resolving.get() == true) return base
    resolving.set(true)
    try {
      val target = targetFor(app, configuration)
      if (target == 0) {
        // Caches the "no adjustment" result too, so later calls skip the display lookup.
        appState = AppState(configuration.densityDpi, configuration.smallestScreenWidthDp, 0, null)
        return base
      }
      // Same target as the previous snapshot: reuse its resources.
      val resources = if (cached?.targetDpi == target && cached.resources != null) {
        cached.resources
      } else {
        // Built from baseContext so MainApplication's overridden getResources is not consulted.
        app.baseContext
          .createConfigurationContext(overrideFor(target)).resources
      }
      appState = AppState(
        configuration.densityDpi,
        configuration.smallestScreenWidthDp,
        target,
        resources
      )
      return resources
    } finally {
      // Cleared even when resolving throws, so later calls on this thread are not stuck with the
      // base resources.
      resolving.set(false)
    }
  }

  private fun targetFor(context: Context, config: Configuration): Int {
    // Large screens and foldables are left alone; an unknown (0) smallest
    // width still goes by the real display metrics.
    val smallestDp = config.smallestScreenWidthDp
    if ((smallestDp != 0 && smallestDp >= MAX_SMALLEST_WIDTH_DP) || isFoldable(context)) return 0
    val real = realMetrics(context) ?: return 0
    // The short side comes from the real display size, with the density taken from the
    // configuration.
    return targetDensityDpi(config.densityDpi, minOf(real.widthPixels, real.heightPixels))
  }

  private fun overrideFor(densityDpi: Int) = Configuration().apply {
    // A new Configuration has fontScale 1; 0 marks it undefined so the user's font scale is kept
    // and only the density is overridden.
    fontScale = 0f
    this.densityDpi = densityDpi
  }

  private fun isFoldable(context: Context): Boolean {
    // Concurrent first calls may both compute this; they store the same value.
    foldable?.let { return it }
    val result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
    foldable = result
    return result
  }

  /**
   * Null when the display service or default display is unavailable, which disables the
   * adjustment.
   */
  private fun realMetrics(context: Context): DisplayMetrics? =
    (context.applicationContext ?: context)
      .getSystemService(DisplayManager::class.java)
      ?.getDisplay(Display.DEFAULT_DISPLAY)
      ?.let { DisplayMetrics().apply { it.getRealMetrics(this) } }

  private val holderClassName = DisplayMetricsHolder::class.java.name

  @Volatile private var refinePosted = false

  /**
   * Whether the window service should be hidden from this caller: true when
   * adjusted application resources are active and DisplayMetricsHolder is
   * among the nearest stack frames. In that case a refresh of the screen
   * size held by DisplayMetricsHolder is scheduled.
   */
  @JvmStatic
  fun hidesWindowManagerFromReact(app: Application, name: String): Boolean {
    if (name != Context.WINDOW_SERVICE) return false
    if (appState?.resources == null) return false
    val stack = Throwable().stackTrace
    // Frame 0 is this method, so the search starts at 1 and covers at most 11 callers.
    val depth = minOf(stack.size, 12)
    for (i in 1 until depth) {
      if (stack[i].className == holderClassName) {
        scheduleScreenSizeRefine(app)
        return true
      }
    }
    return false
  }

  private fun scheduleScreenSizeRefine(app: Application) {
    // At most one refresh is pending at a time.
    if (refinePosted) return
    refinePosted = true
    // Posted at the front of the main-thread queue.
    Handler(Looper.getMainLooper()).postAtFrontOfQueue {
      refinePosted = false
      refineScreenSize(app)
    }
  }

  /**
   * Copies the real display size onto DisplayMetricsHolder's screen metrics
   * when they already carry the adjusted density but a different size.
   * The density itself is left unchanged.
   */
  private fun refineScreenSize(app: Application) {
    val target = appState?.targetDpi ?: return
    if (target == 0) return
    // If the holder has no screen metrics yet, the refresh is dropped.
    val screen = try {
      DisplayMetricsHolder.getScreenDisplayMetrics()
    } catch (e: IllegalStateException) {
      return
    }
    // Only metrics already computed with the adjusted density are corrected.
    if (screen.densityDpi != target) return
    val real = realMetrics(app) ?: return
    if (screen.widthPixels == real.widthPixels && screen.heightPixels == real.heightPixels) {
      return
    }
    DisplayMetricsHolder.setScreenDisplayMetrics(DisplayMetrics().apply {
      // setTo keeps the density fields; only the size and dpi are replaced.
      setTo(screen)
      widthPixels = real.widthPixels
      heightPixels = real.heightPixels
      xdpi = real.xdpi
      ydpi = real.ydpi
    })
  }
}
