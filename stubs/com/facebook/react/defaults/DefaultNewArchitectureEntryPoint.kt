// Stand-in for React Native's DefaultNewArchitectureEntryPoint: holds the two settings the app uses.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true

  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
