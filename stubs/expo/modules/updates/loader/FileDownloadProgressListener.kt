// Stand-in for expo-updates' FileDownloadProgressListener (expo-updates is not served as a
// library): receives the fraction of an asset download read so far.
package expo.modules.updates.loader

internal fun interface FileDownloadProgressListener {
  fun onProgressUpdate(progress: Double)
}
