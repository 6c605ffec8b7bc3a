/*
 * Holds a partial wake lock during alarm startup and passes it on by token, releasing it after 30
 * seconds at the latest.
 */
package expo.modules.timemindalarm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

internal object StartupWakeLocks {
  const val EXTRA_TOKEN = "welvovelAlarmWakeHandoff"
  const val TIMEOUT_MS = 30_000L

  private val handler = Handler(Looper.getMainLooper())
  private val leases = HandoffLeases(limit = 128, releaseResource = ::releaseLock)

  fun acquire(context: Context): String {
    // The lock is not reference-counted and carries its own timeout, so one release ends it and it
    // cannot outlive the timeout.
    val wakeLock = context.getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelvoVel:TaskAlarmStartup")
      .apply { setReferenceCounted(false); acquire(TIMEOUT_MS) }
    return try {
      // The main-thread timer releases the lease even if no caller does. An earlier release by
      // token makes this a no-op.
      leases.register(wakeLock).also { token ->
        handler.postDelayed({ leases.release(token) }, TIMEOUT_MS)
      }
    } catch (error: Exception) {
      // Registration fails once 128 leases are open. The lock is released here so it does not stay
      // held, and the error is then rethrown.
      releaseLock(wakeLock)
      throw error
    }
  }

  fun release(token: String?) = leases.release(token)

  /**
   * isHeld is checked because the timeout may already have released the lock. Errors are swallowed
   * so releasing never throws.
   */
  private fun releaseLock(wakeLock: PowerManager.WakeLock) {
    try {
      if (wakeLock.isHeld) wakeLock.release()
    } catch (error: Exception) {
    }
  }
}
