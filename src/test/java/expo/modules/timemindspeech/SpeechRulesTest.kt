/*
 * Plain JUnit tests for the speech helpers. They cover planning chunks of 16 kHz audio, detecting
 * silence, reading PCM16 WAV files, joining chunk transcripts, the start gate that settles each
 * recognition start once, the error policy applied when a recognition finishes, and the choice of
 * Bluetooth microphone route. The audio and the WAV bytes are built by small helpers, so the
 * expected sample indices and byte sizes are exact.
 */
package expo.modules.timemindspeech

import android.media.AudioDeviceInfo
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SpeechRulesTest {
  /**
   * Supplies a fresh file for each WAV read and deletes it after the test.
   */
  @get:Rule val folder = TemporaryFolder()

  /** [seconds] of a 0.1 square wave at 16 kHz, silent over the [quiet] sample ranges. */
  private fun audio(seconds: Int, vararg quiet: IntRange) =
    FloatArray(seconds * 16_000) { i -> if (quiet.any { i in it }) 0f else if (i % 2 == 0) 0.1f else -0.1f }

  @Test
  fun chunkPlanning() {
    // Empty audio plans no chunks.
    assertEquals(emptyList<IntRange>(), LocalAudioChunker.planChunks(FloatArray(0), 16_000))
    // 25 s of even tone (400,000 samples) stays one chunk.
    assertEquals(listOf(0 until 400_000), LocalAudioChunker.planChunks(audio(25), 16_000))
    // Even audio is cut at the 20 s target.
    assertEquals(listOf(0 until 320_000, 320_000 until 480_000), LocalAudioChunker.planChunks(audio(30), 16_000))
    // A pause between 14 and 25 s takes the cut.
    assertEquals(
      listOf(0 until 262_400, 262_400 until 640_000),
      LocalAudioChunker.planChunks(audio(40, 256_000 until 264_000), 16_000)
    )
    // A pause that would leave less than 4 s behind it is not taken.
    assertEquals(
      listOf(0 until 320_000, 320_000 until 448_000),
      LocalAudioChunker.planChunks(audio(28, 392_000 until 400_000), 16_000)
    )
  }

  @Test
  fun silenceIsAnyRangeWhose800SampleBlocksAllStayBelowTheThreshold() {
    // Every 800-sample block at 0.0004 counts as silent, and so does an empty range.
    val quiet = FloatArray(4_000) { 0.0004f }
    assertTrue(LocalAudioChunker.isSilent(quiet, quiet.indices))
    assertTrue(LocalAudioChunker.isSilent(quiet, IntRange.EMPTY))
    // Raising only the last block (3,200–4,000) to 0.0006 makes the whole range loud, while the
    // range ending before it stays silent.
    quiet.fill(0.0006f, 3_200, 4_000)
    assertFalse(LocalAudioChunker.isSilent(quiet, quiet.indices))
    assertTrue(LocalAudioChunker.isSilent(quiet, 0 until 3_200))
  }

  /**
   * A RIFF chunk: a 4-byte id, a little-endian size, the body, and one pad byte when the size is
   * odd.
   */
  private fun chunk(id: String, body: ByteArray) =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(body.size).array() +
      body + ByteArray(body.size and 1)

  /**
   * A 16-byte fmt body; format 1 is PCM, and the byte rate and block align are derived from rate,
   * channels and bits.
   */
  private fun fmt(rate: Int = 16_000, channels: Int = 1, bits: Int = 16, format: Int = 1) =
    chunk("fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      .putShort(format.toShort()).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * bits / 8)
      .putShort((channels * bits / 8).toShort()).putShort(bits.toShort()).array())

  /**
   * A data chunk holding the samples as little-endian shorts.
   */
  private fun data(vararg samples: Short) =
    chunk("data", ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array())

  /**
   * Wraps the chunks in a RIFF/WAVE header; `sizeFix` makes the declared RIFF size disagree with
   * the file length.
   */
  private fun read(vararg chunks: ByteArray, sizeFix: Int = 0): FloatArray? {
    val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach { write(it) } }.toByteArray()
    val riff = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(body.size + sizeFix).array()
    return readWav16kMono(folder.newFile().apply { writeBytes(riff + body) })
  }

  @Test
  fun wavReadingTakesOnly16kMonoPcm16() {
    // Samples are divided by 32,768, so −32,768 gives −1 and 16,384 gives 0.5.
    assertArrayEquals(floatArrayOf(-1f, 0.5f, 0f), read(fmt(), data(-32768, 16384, 0)), 0f)
    // Other chunks are skipped, an odd-sized one with its pad byte.
    assertArrayEquals(floatArrayOf(0.5f), read(fmt(), chunk("LIST", ByteArray(3)), data(16384), data(0)), 0f)
    // A rate other than 16 kHz, stereo, 8-bit samples and format 3 are each refused.
    assertNull(read(fmt(rate = 22_050), data(1)))
    assertNull(read(fmt(channels = 2), data(1, 1)))
    assertNull(read(fmt(bits = 8), data(1)))
    assertNull(read(fmt(format = 3), data(1)))
    // A data chunk before fmt is refused.
    assertNull(read(data(1), fmt()))
    // A RIFF size two bytes longer than the file is refused.
    assertNull(read(fmt(), data(1), sizeFix = 2))
    // A data chunk that claims 100 bytes but has none is refused.
    assertNull(read(fmt(), ByteArray(8).also { "data".toByteArray().copyInto(it); it[4] = 100 }))
    // A 43-byte file with no RIFF header is refused.
    assertNull(readWav16kMono(folder.newFile().apply { writeBytes(ByteArray(43)) }))
  }

  @Test
  fun transcriptJoining() {
    // Sides are trimmed and Latin words get one space between them.
    assertEquals("hello world", LocalAudioChunker.joinTranscripts(" hello ", "world "))
    // No space is put before leading punctuation.
    assertEquals("hello, ok", LocalAudioChunker.joinTranscripts("hello", ", ok"))
    // CJK text joins without a space, even when Latin text follows.
    assertEquals("你好世界", LocalAudioChunker.joinTranscripts("你好", "世界"))
    assertEquals("你好world", LocalAudioChunker.joinTranscripts("你好", "world"))
    // A digit after a word still gets a space, and a blank side leaves the other unchanged.
    assertEquals("ok 2", LocalAudioChunker.joinTranscripts("ok", "2"))
    assertEquals("done", LocalAudioChunker.joinTranscripts("", " done"))
    assertEquals("done", LocalAudioChunker.joinTranscripts("done", "  "))
  }

  @Test
  fun startGateSettlesEachStartOnce() {
    val log = mutableListOf<String>()
    val gate = RecognitionStartGate()
    // Each callback logs its outcome with the start id, so the order of settlements can be
    // checked.
    fun begin(id: Int) = gate.begin(id, { log += "ready $id" }, { code, _ -> log += "$code $id" })

    begin(1)
    // Beginning start 2 settles pending start 1 as ERR_CANCELLED, so the later ready and fail for
    // id 1 are ignored.
    begin(2)
    gate.ready(1)
    gate.fail(1, "ERR_X", "stale")
    assertTrue(gate.isPending(2))
    gate.ready(2)
    // Once start 2 is settled, a repeated ready and a late fail do nothing.
    gate.ready(2)
    gate.fail(2, "ERR_X", "late")
    begin(3)
    gate.fail(3, "ERR_NATIVE_START", "failed")
    begin(4)
    // The first cancel settles start 4, and the second finds nothing pending.
    gate.cancel()
    gate.cancel()
    assertFalse(gate.isPending(4))
    assertEquals(listOf("ERR_CANCELLED 1", "ready 2", "ERR_NATIVE_START 3", "ERR_CANCELLED 4"), log)
  }

  @Test
  fun finishPolicy() {
    // Non-empty text means no error, even when the provider reported one.
    assertNull(RecognitionFinishPolicy.error("hi", detectedSpeech = true, providerError = "native_failed"))
    // Blank text passes on the provider's error.
    assertEquals("permission_denied", RecognitionFinishPolicy.error(" ", false, "permission_denied"))
    // Empty text after detected speech gives "native_failed"; with no speech there is no error.
    assertEquals("native_failed", RecognitionFinishPolicy.error("", detectedSpeech = true))
    assertNull(RecognitionFinishPolicy.error("", detectedSpeech = false))
  }

  @Test
  fun bluetoothMicPolicy() {
    // The SCO and BLE endpoints carry addresses that are matched against the media outputs.
    val sco = AudioEndpoint(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "AA:BB")
    val ble = AudioEndpoint(AudioDeviceInfo.TYPE_BLE_HEADSET, "CC:DD")
    // The A2DP output's lowercase address matches the SCO endpoint's "AA:BB", so SCO is taken as
    // the media headset's link.
    val headsetMedia = listOf(AudioEndpoint(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, ""), AudioEndpoint(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "aa:bb"))
    fun choose(sdk: Int, capture: MicCapture, calls: List<AudioEndpoint>, outputs: List<AudioEndpoint>, offCall: Boolean = true) =
      BluetoothMicPolicy.choose(sdk, capture, calls, outputs, offCall)

    // At S the system recognizer gets SCO communication even though BLE is listed first.
    assertEquals(HeadsetMicRoute.COMMUNICATION_SCO, choose(Build.VERSION_CODES.S, MicCapture.SYSTEM_RECOGNIZER, listOf(ble, sco), headsetMedia))
    // A car kit's SCO link that is not the media headset is left alone.
    assertEquals(HeadsetMicRoute.NONE, choose(Build.VERSION_CODES.S, MicCapture.SYSTEM_RECOGNIZER, listOf(sco), listOf(AudioEndpoint(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "EE:FF"))))
    // For the app's own recorder, an SCO link with no address is still used while only BLE plays
    // media.
    assertEquals(HeadsetMicRoute.COMMUNICATION_SCO, choose(Build.VERSION_CODES.S, MicCapture.APP_RECORDER, listOf(AudioEndpoint(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "")), listOf(ble)))
    // The app recorder can use a BLE headset, but the system recognizer cannot.
    assertEquals(HeadsetMicRoute.COMMUNICATION_BLE, choose(Build.VERSION_CODES.S, MicCapture.APP_RECORDER, listOf(ble), listOf(ble)))
    assertEquals(HeadsetMicRoute.NONE, choose(Build.VERSION_CODES.S, MicCapture.SYSTEM_RECOGNIZER, listOf(ble), listOf(ble)))
    // Before S the route is legacy SCO, and only while `offCall` holds.
    assertEquals(HeadsetMicRoute.LEGACY_SCO, choose(Build.VERSION_CODES.R, MicCapture.SYSTEM_RECOGNIZER, listOf(sco), headsetMedia))
    assertEquals(HeadsetMicRoute.NONE, choose(Build.VERSION_CODES.R, MicCapture.APP_RECORDER, listOf(sco), headsetMedia, offCall = false))
    // Before S a BLE headset gets no route.
    assertEquals(HeadsetMicRoute.NONE, choose(Build.VERSION_CODES.R, MicCapture.APP_RECORDER, listOf(ble), listOf(ble)))
  }
}
