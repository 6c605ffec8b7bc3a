/*
 * Returns the KType for non-nullable Boolean on each invocation.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction4 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
