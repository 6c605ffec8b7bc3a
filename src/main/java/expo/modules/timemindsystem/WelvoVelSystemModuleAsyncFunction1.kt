/*
 * Gives String as a runtime KType each time it is invoked.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction1 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
