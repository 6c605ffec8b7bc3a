// Stand-in for Expo's ExpoModulesPackage: the React package that brings the
// Expo modules, found as Expo finds them, through the generated expo.modules.ExpoModulesPackageList.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.ModulesProvider

class ExpoModulesPackage : ReactPackage {
  val modulesProvider: ModulesProvider by lazy {
    Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider
  }
}
