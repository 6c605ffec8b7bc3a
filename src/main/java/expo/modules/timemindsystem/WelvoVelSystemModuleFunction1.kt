/*
 * Returns the KType for String; the object holds no state.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction1 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
