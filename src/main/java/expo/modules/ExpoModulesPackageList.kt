// The app's Expo module list, which Expo's autolinking generates in a real build.
package expo.modules

import expo.modules.kotlin.modules.Module

class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList(): List<Class<out Module>> = listOf(
    expo.modules.timemindalarm.WelvoVelAlarmModule::class.java,
    expo.modules.timemindwidget.WelvoVelWidgetModule::class.java,
  )
}
