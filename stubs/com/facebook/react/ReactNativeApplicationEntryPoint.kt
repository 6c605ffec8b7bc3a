// Stand-in for React Native's entry point: the real one loads React Native's native libraries,
// which can't load here; this one only records that it was called.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
