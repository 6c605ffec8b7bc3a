/*
 * Wraps the bodies of successful GET responses tagged with an AssetTransfer, so reading them
 * reports fractional progress to the listener. It also turns a transfer that stops partway into
 * InterruptedAssetTransfer, which the retry helpers treat as retryable.
 */
package expo.modules.updates.loader

import java.io.EOFException
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

internal object AssetTransferInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val response = chain.proceed(request)
    // Only requests that carry an AssetTransfer tag are wrapped; all other responses pass through
    // unchanged.
    val transfer = request.tag(AssetTransfer::class.java)
    val responseBody = response.body
    if (request.method != "GET" || !response.isSuccessful || transfer == null || responseBody == null) {
      return response
    }

    val contentLength = responseBody.contentLength()
    val source = object : ForwardingSource(responseBody.source()) {
      private var received = 0L
      // Starting one interval in the past makes the first non-empty read report progress at once.
      private var lastReportAt = System.nanoTime() - PROGRESS_INTERVAL_NANOS

      override fun read(sink: Buffer, byteCount: Long): Long {
        val read =
          try {
            super.read(sink, byteCount)
          } catch (e: IOException) {
            // A failure before any byte has arrived keeps its own type, so only partial transfers
            // become retryable.
            if (received > 0 && e.isInterruptedTransport()) {
              throw InterruptedAssetTransfer(e)
            }
            throw e
          }
        // A clean end that is short of the declared length counts as truncation; an unknown length
        // of -1 never triggers it.
        if (read == -1L && received > 0 && received < contentLength) {
          throw InterruptedAssetTransfer(
            EOFException("OTA asset response ended before its declared length")
          )
        }
        if (read <= 0) {
          return read
        }

        received += read
        val now = System.nanoTime()
        // Progress is reported at most every 250 ms, and always once the declared length is
        // reached; for example, 400 of 1000 bytes gives 0.4.
        if (contentLength > 0 && (received >= contentLength || now - lastReportAt >= PROGRESS_INTERVAL_NANOS)) {
          lastReportAt = now
          transfer.progressListener?.onProgressUpdate(
            (received.toDouble() / contentLength).coerceAtMost(1.0)
          )
        }
        return read
      }
    }
    return response.newBuilder()
      .body(source.buffer().asResponseBody(responseBody.contentType(), contentLength))
      .build()
  }
}
