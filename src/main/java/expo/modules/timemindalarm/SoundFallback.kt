/*
 * Gives out sound sources one at a time in list order, then null once none are left.
 */
package expo.modules.timemindalarm

import kotlin.collections.ArrayDeque

internal class SoundFallback<T>(sources: List<T>) {
  private val remaining = ArrayDeque(sources)

  fun next(): T? = remaining.removeFirstOrNull()
}
