package expo.modules.updates.loader

import java.io.IOException

/**
 * Signals that a preferred asset patch could not be used, so the full asset
 * is downloaded instead.
 */
internal class AssetPatchFallback(message: String, cause: Throwable? = null) : IOException(message, cause)
