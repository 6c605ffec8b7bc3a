// Stand-in for React Native's ReactHost: what the activity delegate drives. The Expo stand-in
// (expo.modules.ExpoReactHost) implements it.
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun start()
  fun onHostResume(activity: Activity)
  fun onHostPause(activity: Activity)
  fun onHostDestroy(activity: Activity)
  fun onNewIntent(intent: Intent)
}
