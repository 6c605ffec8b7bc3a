/*
 * Supplies List<String> as a KType, element type included, through typeOf.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleDefinitionLambda30InlinedFunction17 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<String>>()
}
