/*
 * Returns typeOf<String>() as a KType on every call, no state.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
