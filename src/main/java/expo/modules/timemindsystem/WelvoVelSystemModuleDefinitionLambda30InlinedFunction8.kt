/*
 * Supplies String as a KType when invoked, through kotlin.reflect.typeOf.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleDefinitionLambda30InlinedFunction8 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
