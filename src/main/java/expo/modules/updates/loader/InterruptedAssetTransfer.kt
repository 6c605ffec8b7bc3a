package expo.modules.updates.loader

import java.io.IOException

/** Asset response that was interrupted after part of it had been received. */
internal class InterruptedAssetTransfer(cause: IOException) : IOException(cause)
