/*
 * Decides whether widget pinning is available and what happened to a pin request, with every
 * platform query passed in as a lambda so the logic runs without Android objects.
 */
package expo.modules.timemindwidget

import android.os.Build

internal object WidgetPinning {
  private const val MIN_SDK = Build.VERSION_CODES.O

  fun support(
    sdkInt: Int,
    launcherSupported: () -> Boolean,
    availableKinds: () -> List<String>,
  ): Map<String, Any> {
    val unsupported = mapOf<String, Any>("status" to "unsupported", "kinds" to emptyList<String>())
    val failed = mapOf<String, Any>("status" to "failed", "kinds" to emptyList<String>())
    // Any exception, or an empty kind list, falls through to the failed status.
    try {
      if (sdkInt < MIN_SDK || !launcherSupported()) return unsupported
      val kinds = availableKinds().distinct()
      if (kinds.isNotEmpty()) {
        return mapOf("status" to "supported", "kinds" to kinds)
      }
    } catch (e: Exception) {
    }
    return failed
  }

  fun request(
    sdkInt: Int,
    kind: String,
    knownKinds: Collection<String>,
    foregroundResumed: () -> Boolean,
    launcherSupported: () -> Boolean,
    availableKinds: () -> List<String>,
    requestPin: (String) -> Boolean,
  ): String {
    // The kind and SDK checks run before any lambda is called; when requestPin returns false, the
    // result is unsupported, not failed.
    if (kind !in knownKinds) return "unavailable"
    if (sdkInt < MIN_SDK) return "unsupported"
    return try {
      if (!foregroundResumed()) return "failed"
      if (!launcherSupported()) return "unsupported"
      if (kind !in availableKinds()) return "unavailable"
      if (requestPin(kind)) "requested" else "unsupported"
    } catch (e: Exception) {
      "failed"
    }
  }
}
