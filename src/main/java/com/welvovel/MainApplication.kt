/*
 * Starts React Native and Expo for the app and sends every resources and window-service lookup
 * through WelvoVelDensity, so the application context carries the adjusted density. onCreate sets
 * the release level, then loads React Native, then tells Expo modules the app was created;
 * configuration changes are forwarded to Expo too.
 */
package com.welvovel

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  // The ReactHost is created lazily with the application context.
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this@MainApplication).packages
    )
  }

  /**
   * Returns adjusted resources cached per density and smallest width, or the base resources when
   * no adjustment applies or while they are being built.
   */
  override fun getResources(): Resources =
    WelvoVelDensity.applicationResources(this, super.getResources())

  // Returns null for the window service when DisplayMetricsHolder looks it up
  // while adjusted application resources are active.
  override fun getSystemService(name: String): Any? =
    if (WelvoVelDensity.hidesWindowManagerFromReact(this, name)) {
      null
    } else {
      super.getSystemService(name)
    }

  override fun onCreate() {
    super.onCreate()
    // valueOf throws IllegalArgumentException for an unknown name, which falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
