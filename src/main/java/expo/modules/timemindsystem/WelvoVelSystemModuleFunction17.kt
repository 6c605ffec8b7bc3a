/*
 * Gives typeOf<String>() as a KType with no shared state.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction17 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
