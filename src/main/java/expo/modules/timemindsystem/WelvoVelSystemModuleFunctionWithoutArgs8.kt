/*
 * Ignores the argument array and returns PaymentNotificationStore.supportedSources() unchanged.
 */
package expo.modules.timemindsystem

class WelvoVelSystemModuleFunctionWithoutArgs8 : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? {
        return PaymentNotificationStore.supportedSources()
      }
}
