/*
 * Maps random tokens to held resources so a later caller can release a resource by token, with a
 * cap on open leases.
 */
package expo.modules.timemindalarm

import java.util.UUID

internal class HandoffLeases<T>(
  private val limit: Int,
  private val releaseResource: (T) -> Unit,
) {
  private val leases = mutableMapOf<String, T>()

  /**
   * Throws IllegalStateException once the limit is reached, before a token is made.
   */
  fun register(resource: T): String = synchronized(leases) {
    check(leases.size < limit) { "Too many alarm service handoffs" }
    UUID.randomUUID().toString().also { leases[it] = resource }
  }

  fun release(token: String?) {
    // The entry is removed under the lock but released outside it. A null, unknown or already-used
    // token does nothing, so each resource is released at most once.
    val resource = synchronized(leases) { token?.let(leases::remove) } ?: return
    releaseResource(resource)
  }
}
