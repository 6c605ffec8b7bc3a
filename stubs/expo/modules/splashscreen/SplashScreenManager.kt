// Stand-in for expo-splash-screen: the app shows no splash screen here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) = Unit
}
