/*
 * The headset microphone routes a policy can pick; NONE keeps the default.
 */
package expo.modules.timemindspeech

internal enum class HeadsetMicRoute {
  NONE,
  COMMUNICATION_SCO,
  COMMUNICATION_BLE,
  LEGACY_SCO
}
