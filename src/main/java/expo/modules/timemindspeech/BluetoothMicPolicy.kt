/*
 * Decides, from device snapshots and an SDK level, which headset microphone route to start. A
 * Bluetooth SCO device counts only when a Bluetooth media output matches its address, and the SDK
 * level then selects between the communication-device routes and the legacy SCO route.
 */
package expo.modules.timemindspeech

import android.media.AudioDeviceInfo
import android.os.Build

/**
 * Picks the headset microphone route from device snapshots, by their AudioDeviceInfo type codes.
 */
internal object BluetoothMicPolicy {
  fun choose(
    sdkInt: Int,
    capture: MicCapture,
    callDevices: List<AudioEndpoint>,
    outputs: List<AudioEndpoint>,
    legacyScoOffCall: Boolean
  ): HeadsetMicRoute {
    val scoHeadsets = callDevices.filter {
      it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && isAlsoMediaOutput(it, outputs)
    }
    return when {
      sdkInt >= Build.VERSION_CODES.S -> when {
        scoHeadsets.isNotEmpty() -> HeadsetMicRoute.COMMUNICATION_SCO
        // On S and later, a BLE headset is chosen only for APP_RECORDER capture, and only when no
        // matching SCO headset was found.
        capture == MicCapture.APP_RECORDER ->
          if (callDevices.any { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }) HeadsetMicRoute.COMMUNICATION_BLE
          else HeadsetMicRoute.NONE
        else -> HeadsetMicRoute.NONE
      }
      // Below S, SCO needs the platform to allow it outside calls.
      scoHeadsets.isNotEmpty() && legacyScoOffCall -> HeadsetMicRoute.LEGACY_SCO
      else -> HeadsetMicRoute.NONE
    }
  }

  private fun isAlsoMediaOutput(device: AudioEndpoint, outputs: List<AudioEndpoint>): Boolean {
    val bluetoothOutputs = outputs.filter {
      it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    }
    // A blank address, which endpoints get before API P, matches any A2DP or BLE output; otherwise
    // addresses match ignoring case.
    if (device.address.isBlank()) return bluetoothOutputs.isNotEmpty()
    return bluetoothOutputs.any { it.address.equals(device.address, ignoreCase = true) }
  }
}
