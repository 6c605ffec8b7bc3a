/*
 * Ignores its argument array and returns PaymentNotificationStore.supportedSources() as is.
 */
package expo.modules.timemindsystem

class WelvoVelSystemModuleDefinitionLambda30InlinedFunctionWithoutArgs8 : Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = PaymentNotificationStore.supportedSources()
}
