package expo.modules.timemindspeech

/**
 * Tracks the current recognition work item and its generation. Retiring is synchronous and bumps
 * the generation, so late callbacks holding an older id no longer match the current item.
 */
internal class RecognitionSegments<T>(
    private val dispose: (T) -> Unit,
) {
    private var currentId = 0
    var current: T? = null
        private set

    val generation: Int get() = currentId
    fun acquire(create: (Int) -> T): T {
        // While an item is live, acquire returns it unchanged; the id only advances when a new
        // item is created.
        current?.let { return it }
        val id = currentId + 1
        currentId = id
        return create(id).also { current = it }
    }

    fun isCurrent(id: Int) = current != null && id == currentId

    fun retire() {
        // Bumped even when nothing is current, so any id handed out earlier stays stale.
        currentId += 1
        val retired = current
        current = null
        retired?.let(dispose)
    }
}
