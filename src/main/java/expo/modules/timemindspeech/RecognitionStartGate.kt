package expo.modules.timemindspeech

/** Holds the pending start callbacks of one recognition id until it is ready, fails or is cancelled. */
internal class RecognitionStartGate {
    private data class Pending(
        val id: Int,
        val resolve: () -> Unit,
        val reject: (String, String) -> Unit,
    )

    private var pending: Pending? = null

    fun begin(
        id: Int,
        resolve: () -> Unit,
        reject: (String, String) -> Unit,
    ) {
        // Any earlier pending start is rejected as cancelled.
        cancel()
        pending = Pending(id, resolve, reject)
    }

    fun isPending(id: Int) = pending?.id == id

    fun ready(id: Int) {
        // Pending is cleared before resolve runs, so a callback that calls begin or cancel again
        // finds an empty gate.
        pending?.takeIf { it.id == id }?.also {
            pending = null
            it.resolve()
        }
    }

    fun fail(
        id: Int,
        code: String,
        message: String,
    ) {
        // A fail for a stale id is ignored and leaves the newer pending start untouched.
        pending?.takeIf { it.id == id }?.also {
            pending = null
            it.reject(code, message)
        }
    }

    /**
     * Ignores ids and rejects whatever start is pending.
     */
    fun cancel() {
        pending?.also {
            pending = null
            it.reject("ERR_CANCELLED", "Recognition cancelled")
        }
    }
}
