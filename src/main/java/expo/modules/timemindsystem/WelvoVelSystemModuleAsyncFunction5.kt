/*
 * Returns the KType for non-nullable String each time it is invoked.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction5 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
