/*
 * Hands back typeOf<String>(), a non-nullable String KType, on each invocation.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction9 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
