/*
 * Supplies the non-nullable String KType each time it is called.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction13 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
