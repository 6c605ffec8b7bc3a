/*
 * Gives a KType describing non-nullable String whenever invoked.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction10 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
