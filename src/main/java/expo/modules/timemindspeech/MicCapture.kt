package expo.modules.timemindspeech

/** Which microphone path feeds recognition. */
internal enum class MicCapture {
    SYSTEM_RECOGNIZER,
    APP_RECORDER,
}
