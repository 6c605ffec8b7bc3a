/*
 * Carries the optional progress listener attached to asset download requests.
 */
package expo.modules.updates.loader

internal class AssetTransfer(
  val progressListener: FileDownloadProgressListener?
)
