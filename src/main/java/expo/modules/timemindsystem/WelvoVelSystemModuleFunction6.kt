/*
 * Supplies a non-nullable String KType, built by typeOf on each call.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction6 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
