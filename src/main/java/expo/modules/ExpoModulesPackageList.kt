// The app's Expo module list, which Expo's autolinking generates in a real build.
package expo.modules

import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

/**
 * Lists the module classes handed to ModulesProvider. StartTest expects the running app context to
 * hold exactly as many modules as getModulesList returns, so changing this list changes that
 * count.
 */
class ExpoModulesPackageList : ModulesProvider {
  /**
   * Classes, not instances, in the listed order.
   */
  override fun getModulesList(): List<Class<out Module>> = listOf(
    expo.modules.timeminduo.WelvoVelDuoModule::class.java,
    expo.modules.timemindspeech.WelvoVelSpeechModule::class.java,
    expo.modules.timemindactivity.WelvoVelActivityModule::class.java,
    expo.modules.timemindwechat.WelvoVelWeChatModule::class.java,
    expo.modules.timemindalarm.WelvoVelAlarmModule::class.java,
    expo.modules.timemindsystem.WelvoVelSystemModule::class.java,
    expo.modules.timemindwidget.WelvoVelWidgetModule::class.java,
  )
}
