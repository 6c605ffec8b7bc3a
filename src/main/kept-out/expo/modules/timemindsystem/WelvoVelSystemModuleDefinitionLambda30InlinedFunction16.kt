/*
 * Casts the first argument to String and returns decodeGb18030 of it; other elements are ignored.
 */
package expo.modules.timemindsystem

class WelvoVelSystemModuleDefinitionLambda30InlinedFunction16 : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? = PaymentStatementDecoder.decodeGb18030(args[0] as String)
}
