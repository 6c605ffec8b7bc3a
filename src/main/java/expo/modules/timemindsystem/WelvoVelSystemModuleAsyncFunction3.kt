/*
 * Gives the KType of CalendarMirrorInput, keeping its full class information.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleAsyncFunction3 : () -> KType {
  override fun invoke(): KType = typeOf<CalendarMirrorInput>()
}
