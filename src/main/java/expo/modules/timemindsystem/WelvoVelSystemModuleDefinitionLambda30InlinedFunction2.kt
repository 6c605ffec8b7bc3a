/*
 * Supplies nullable String as a KType, keeping the nullability marker.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleDefinitionLambda30InlinedFunction2 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
