package com.welvovel

import android.content.Intent
import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as the launcher does (or with [launchIntent]) and plays the JavaScript side through the Expo host. */
class AppHarness(launchIntent: Intent? = null) {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
  val activity: MainActivity get() = controller.get()
  val appContext: AppContext get() = (app.reactHost as ExpoReactHost).appContext
  val events = mutableListOf<Triple<String, String, Map<String, Any?>?>>()

  init {
    appContext.eventListeners += { module, name, body -> events += Triple(module, name, body) }
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Calls a module function with a JSON array of arguments and runs the main looper after it. */
  fun call(module: String, function: String, argsJson: String = "[]"): HostPromise =
    appContext.call(module, function, argsJson).also { idle() }

  /** The value a call resolved with; fails with the rejection's code and message otherwise. */
  fun value(module: String, function: String, argsJson: String = "[]"): Any? {
    val promise = call(module, function, argsJson)
    check(promise.settled) { "$module.$function did not settle" }
    check(promise.errorCode == null) { "$module.$function rejected: ${promise.errorCode} ${promise.errorMessage}" }
    return promise.value
  }
}
