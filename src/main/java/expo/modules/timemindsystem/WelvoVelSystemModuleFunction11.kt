/*
 * Returns List<String> as a KType, keeping the String type argument.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction11 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
