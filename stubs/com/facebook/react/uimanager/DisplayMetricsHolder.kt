// Stand-in for React Native's DisplayMetricsHolder: the screen metrics React Native lays out with.
package com.facebook.react.uimanager

import android.util.DisplayMetrics

object DisplayMetricsHolder {
  private var screenDisplayMetrics: DisplayMetrics? = null

  @JvmStatic
  fun getScreenDisplayMetrics(): DisplayMetrics =
    checkNotNull(screenDisplayMetrics) { "DisplayMetricsHolder must be initialized" }

  @JvmStatic
  fun setScreenDisplayMetrics(metrics: DisplayMetrics?) {
    screenDisplayMetrics = metrics
  }
}
