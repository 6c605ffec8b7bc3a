// The app's start under Robolectric (its host here): starts MainApplication and MainActivity as the
// launcher does, then plays the JavaScript side. Run: see README ("Start").
package com.welvovel

import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.JsValues
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    val appContext = (app.reactHost as ExpoReactHost).appContext
    appContext.eventListeners += { module, name, body ->
      println(JsValues.stringify(mapOf("event" to name, "module" to module, "body" to body)))
    }
    val calls = System.getProperty("calls").orEmpty().takeUnless { it.isBlank() || it.startsWith("\${") }
    if (calls == null) {
      appContext.modules.forEach { (name, module) ->
        println(JsValues.stringify(mapOf("module" to name, "functions" to module.second.functions.keys.toList())))
      }
      return
    }
    File(calls).readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line)
      val module = call.getString("module")
      val function = call.getString("function")
      val observe = call.optString("observe")
      if (observe.isNotEmpty()) {
        appContext.startObserving(module, observe)
        idle()
        println(JsValues.stringify(mapOf("observing" to observe, "module" to module)))
        return@forEach
      }
      val promise = appContext.call(module, function, call.optJSONArray("args")?.toString() ?: "[]")
      val deadline = System.currentTimeMillis() + 5_000
      do idle() while (!promise.settled && System.currentTimeMillis() < deadline && sleep())
      println("""{"call":"$module.$function","outcome":${promise.toJson()}}""")
    }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun sleep(): Boolean {
    Thread.sleep(10)
    return true
  }
}
