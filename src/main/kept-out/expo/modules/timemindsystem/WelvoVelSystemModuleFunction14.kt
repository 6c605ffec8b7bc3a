/*
 * Takes a Base64 string argument and returns PaymentStatementDecoder.decodeGb18030's result.
 */
package expo.modules.timemindsystem

class WelvoVelSystemModuleFunction14 : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? {
    // An empty array or a non-String first element throws.
    val bytesBase64: String = it[0] as String
        return PaymentStatementDecoder.decodeGb18030(bytesBase64)
      }
}
