/*
 * Plain snapshot of an audio device's type code and address.
 */
package expo.modules.timemindspeech

internal data class AudioEndpoint(val type: Int, val address: String)
