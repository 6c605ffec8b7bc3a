// Stand-in for React Native's DisplayMetricsHolder: the screen metrics React Native lays out with,
// taken from the context's resources and, where the window service is there, the real display.
package com.facebook.react.uimanager

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object DisplayMetricsHolder {
  private var screenDisplayMetrics: DisplayMetrics? = null

  @JvmStatic
  fun initDisplayMetricsIfNotInitialized(context: Context) {
    if (screenDisplayMetrics != null) return
    val metrics = DisplayMetrics().apply { setTo(context.resources.displayMetrics) }
    @Suppress("DEPRECATION")
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.defaultDisplay?.getRealMetrics(metrics)
    screenDisplayMetrics = metrics
  }

  @JvmStatic
  fun getScreenDisplayMetrics(): DisplayMetrics =
    checkNotNull(screenDisplayMetrics) { "DisplayMetricsHolder must be initialized" }

  @JvmStatic
  fun setScreenDisplayMetrics(metrics: DisplayMetrics?) {
    screenDisplayMetrics = metrics
  }
}
