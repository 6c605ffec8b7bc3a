/*
 * Supplies CalendarMirrorInput as a KType when invoked, built through kotlin.reflect.typeOf.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleDefinitionLambda30InlinedAsyncFunction3 : Function0<KType> {
  override fun invoke(): KType = typeOf<CalendarMirrorInput>()
}
