package expo.modules.timemindspeech

/** Decides the error code for a finished recognition. */
internal object RecognitionFinishPolicy {
    /**
     * @param text recognized text; non-blank text means no error.
     * @param providerError error reported by the provider; null when the provider reported none.
     * @param detectedSpeech true if speech was detected; a blank result after a detection is
     *   reported as "native_failed" rather than as an empty recording.
     */
    fun error(
        text: String,
        detectedSpeech: Boolean,
        providerError: String? = null,
    ): String? =
        when {
            // Order matters: any non-blank text wins over a provider error, and a provider error
            // wins over the speech-detected fallback.
            text.isNotBlank() -> null
            providerError != null -> providerError
            detectedSpeech -> "native_failed"
            else -> null
        }
}
