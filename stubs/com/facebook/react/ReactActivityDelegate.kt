// Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost when the
// activity is created and tells it of the activity's lifecycle.
package com.facebook.react

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.uimanager.DisplayMetricsHolder

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  val mainComponentName: String?
) {
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(activity.applicationContext)
    reactHost.start()
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onNewIntent(intent: Intent): Boolean {
    reactHost.onNewIntent(intent)
    return true
  }

  open fun onConfigurationChanged(newConfig: Configuration) = Unit

  open fun onBackPressed(): Boolean = false
}
