/*
 * Returns a KType for List<String>, with its element type kept.
 */
package expo.modules.timemindsystem

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WelvoVelSystemModuleFunction15 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
