/*
 * Classifies transport failures and runs asset downloads with one retry after an interruption and
 * one switch from a patch to the full asset. The interceptor raises InterruptedAssetTransfer, and
 * retryInterruptedAssetTransfer looks for it anywhere in the cause chain.
 */
package expo.modules.updates.loader

import java.io.EOFException
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

/** Carries the optional progress listener attached to asset download requests. */
internal class AssetTransfer(
  val progressListener: FileDownloadProgressListener?
)

internal const val PROGRESS_INTERVAL_NANOS = 250_000_000L

internal fun IOException.isInterruptedTransport(): Boolean = when (this) {
  is SocketTimeoutException,
  is SocketException,
  is EOFException -> true
  is ProtocolException -> message == "unexpected end of stream"
  is StreamResetException -> errorCode == ErrorCode.CANCEL ||
    errorCode == ErrorCode.REFUSED_STREAM ||
    errorCode == ErrorCode.INTERNAL_ERROR
  else -> false
}

/**
 * Walks the whole cause chain, so exceptions that wrap an InterruptedAssetTransfer still count.
 */
internal fun IOException.isInterruptedAssetTransfer(): Boolean =
  generateSequence<Throwable>(this) { it.cause }.any { it is InterruptedAssetTransfer }

internal suspend fun <T> retryInterruptedAssetTransfer(
  onRetry: () -> Unit,
  download: suspend () -> T
): T =
  try {
    download()
  } catch (e: IOException) {
    if (!e.isInterruptedAssetTransfer()) {
      throw e
    }
    // Cancellation is checked before onRetry and the 500 ms wait.
    currentCoroutineContext().ensureActive()
    onRetry()
    delay(500)
    // The second attempt is not guarded, so a repeated interruption propagates to the caller.
    download()
  }

internal suspend fun <T> downloadAssetWithPatchFallback(
  onRetry: () -> Unit,
  preferred: suspend () -> T,
  onFallback: (AssetPatchFallback) -> Unit,
  fallback: suspend () -> T
): T =
  try {
    retryInterruptedAssetTransfer(onRetry, preferred)
  } catch (e: AssetPatchFallback) {
    currentCoroutineContext().ensureActive()
    onFallback(e)
    // The full download gets its own single retry on interruption; an AssetPatchFallback raised
    // here is not caught again.
    retryInterruptedAssetTransfer(onRetry, fallback)
  }
