/*
 * Supplies String as a KType descriptor, built fresh by typeOf.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction6 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
