/*
 * Drives downloads through an OkHttpClient carrying AssetTransferInterceptor against a loopback
 * MockWebServer, whose enqueued responses are served in order, one per request. A request opts in
 * by carrying an AssetTransfer tag whose callback appends each reported fraction to progress. The
 * tests check that progress is reported, which failures count as interruptions, that
 * retryInterruptedAssetTransfer retries a cut-short body once, and that
 * downloadAssetWithPatchFallback falls back to the full download.
 */
package expo.modules.updates.loader

import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The asset downloader's interceptor and retries, as expo-updates' FileDownloader calls them, on a loopback MockWebServer. */
class AssetTransferTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own started server and an empty
   * progress list; tearDown shuts the server down.
   */
  private val server = MockWebServer().apply { start() }
  private val client = OkHttpClient.Builder().addInterceptor(AssetTransferInterceptor).build()
  private val progress = mutableListOf<Double>()
  /**
   * 1 MiB (1 shl 20 = 1,048,576 bytes) of bytes cycling through 0..255, so a truncated or
   * reordered body fails assertArrayEquals.
   */
  private val asset = ByteArray(1 shl 20) { it.toByte() }

  @After fun tearDown() = server.shutdown()

  private fun request(path: String = "/asset", tagged: Boolean = true) = Request.Builder().url(server.url(path))
    .apply { if (tagged) tag(AssetTransfer::class.java, AssetTransfer { progress += it }) }.build()

  private fun download(path: String = "/asset", tagged: Boolean = true, http: OkHttpClient = client): ByteArray =
    http.newCall(request(path, tagged)).execute().use { it.body!!.bytes() }

  private fun full() = MockResponse().setBody(Buffer().write(asset))
  /**
   * The connection drops partway through the body, after some bytes have arrived.
   */
  private fun cut() = full().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)

  @Test fun aTaggedDownloadReportsThrottledProgressEndingAtOne() {
    server.enqueue(full())
    assertArrayEquals(asset, download())
    assertEquals(1.0, progress.last(), 0.0)
    // Fewer than 10 callbacks for 1 MiB and strictly rising values; the list itself is the failure
    // message.
    assertTrue(progress.toString(), progress.size < 10 && progress.zipWithNext().all { (a, b) -> a < b })
  }

  @Test fun unknownLengthsFailuresAndOtherMethodsReportNothing() {
    server.enqueue(MockResponse().setChunkedBody(Buffer().write(asset), 4096))
    server.enqueue(full().setResponseCode(404))
    server.enqueue(full())
    download()
    download()
    // The POST takes the third enqueued response; with the chunked body (no length) and the 404,
    // it must add nothing to progress.
    client.newCall(request().newBuilder().post(ByteArray(1).toRequestBody()).build()).execute().use { it.body!!.bytes() }
    assertEquals(emptyList<Double>(), progress)
  }

  @Test fun aBodyCutShortIsRetriedOnce(): Unit = runBlocking {
    server.enqueue(cut())
    server.enqueue(full())
    var retries = 0
    assertArrayEquals(asset, retryInterruptedAssetTransfer({ retries++ }) { download() })
    assertEquals(1, retries)

    // Two cuts in a row: the single retry is also cut, so the interruption reaches the caller.
    server.enqueue(cut())
    server.enqueue(cut())
    assertThrows(InterruptedAssetTransfer::class.java) { runBlocking { retryInterruptedAssetTransfer({}) { download() } } }
  }

  @Test fun aTimeoutMidBodyIsAnInterruption() {
    // 64 KiB every 2 s against a 200 ms read timeout, so the read times out after the first bytes.
    server.enqueue(full().throttleBody(64 * 1024, 2, TimeUnit.SECONDS))
    val impatient = client.newBuilder().readTimeout(200, TimeUnit.MILLISECONDS).build()
    val e = assertThrows(InterruptedAssetTransfer::class.java) { download(http = impatient) }
    assertTrue(e.cause is SocketTimeoutException)
  }

  @Test fun failuresBeforeAnyByteOrUntaggedAreNotRetried() {
    // The tagged pass takes the start disconnect, the untagged pass the mid-body cut; neither is
    // retried or counted as an interruption.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
    server.enqueue(cut())
    for (tagged in listOf(true, false)) {
      var retries = 0
      val e = assertThrows(IOException::class.java) {
        runBlocking { retryInterruptedAssetTransfer({ retries++ }) { download(tagged = tagged) } }
      }
      assertTrue(e.toString(), e !is InterruptedAssetTransfer && retries == 0)
    }
  }

  @Test fun onlyTransportInterruptionsCount() {
    assertEquals(
      listOf(true, false, true, true, true, false),
      listOf(
        ProtocolException("unexpected end of stream"), ProtocolException("Too many follow-up requests"),
        StreamResetException(ErrorCode.CANCEL), StreamResetException(ErrorCode.REFUSED_STREAM),
        StreamResetException(ErrorCode.INTERNAL_ERROR), StreamResetException(ErrorCode.PROTOCOL_ERROR)
      ).map { it.isInterruptedTransport() }
    )
  }

  @Test fun anUnusablePatchFallsBackToTheFullDownload(): Unit = runBlocking {
    server.enqueue(MockResponse().setResponseCode(404))
    server.enqueue(cut())
    server.enqueue(full())
    val fallbacks = mutableListOf<AssetPatchFallback>()
    var retries = 0
    val bytes = downloadAssetWithPatchFallback(
      onRetry = { retries++ },
      preferred = {
        client.newCall(request("/patch")).execute().use {
          if (!it.isSuccessful) throw AssetPatchFallback("patch answered ${it.code}")
          it.body!!.bytes()
        }
      },
      onFallback = { fallbacks += it },
      fallback = { download("/full") }
    )
    assertArrayEquals(asset, bytes)
    assertEquals(listOf("patch answered 404"), fallbacks.map { it.message })
    assertEquals(1, retries)
    // Requests come off the server in arrival order: the patch once, then the full download cut
    // and retried.
    assertEquals(listOf("/patch", "/full", "/full"), List(3) { server.takeRequest().path })
  }
}
