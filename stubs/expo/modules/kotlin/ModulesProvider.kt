// Stand-in for expo-modules-core's ModulesProvider: the list of Expo modules that the generated
// expo.modules.ExpoModulesPackageList gives.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
