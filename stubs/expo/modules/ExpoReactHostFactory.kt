// Stand-in for Expo's ExpoReactHostFactory and the ReactHost it makes. No JavaScript runs here:
// starting the host creates the listed Expo modules in an AppContext, where a caller (the start,
// tests) plays the JavaScript side through AppContext.call and the event listeners.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

class ExpoReactHost(context: Context, private val packageList: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)

  override fun start() {
    if (appContext.started) return
    val modules = packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modulesProvider.getModulesList() }
    appContext.start(modules)
  }

  override fun onHostResume(activity: Activity) = appContext.onHostResume(activity)

  override fun onHostPause(activity: Activity) = appContext.onHostPause(activity)

  override fun onHostDestroy(activity: Activity) = appContext.onHostDestroy(activity)

  override fun onNewIntent(intent: Intent) = appContext.onNewIntent(intent)
}
