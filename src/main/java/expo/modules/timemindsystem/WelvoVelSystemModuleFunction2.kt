/*
 * Returns the KType of String?, so its isMarkedNullable is true.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction2 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
