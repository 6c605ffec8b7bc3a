/*
 * Gives List<String> as a KType, keeping its type argument.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction8 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
