/*
 * Robolectric tests call the WelvoVelSpeech module through AppHarness, as JavaScript would,
 * against shadowed SpeechRecognizer, AudioRecord, MediaPlayer and package manager. The
 * system-recognizer tests fire recognizer callbacks by hand and read the module's events from
 * `harness.events`. Capture and local recognition settle their promises from background threads,
 * so those tests feed a synthetic microphone (`Tone`) and wait in real time through `await` and
 * `record`. `tearDown` destroys the app context and clears the AudioRecord source, so no recorder
 * or source carries over into the next test.
 */
package expo.modules.timemindspeech

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.welvovel.AppHarness
import expo.modules.kotlin.HostPromise
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WelvoVelSpeechModuleTest {
  /**
   * A new harness for each test instance, with `app` as its application.
   */
  private val harness = AppHarness()
  private val app = harness.app

  @After
  fun tearDown() {
    // Destroying the context ends whatever the module still holds.
    harness.appContext.destroy()
    // The AudioRecord source is static, so it is cleared after each test.
    ShadowAudioRecord.clearSource()
  }

  private fun call(function: String, args: String = "[]") = harness.call(MODULE, function, args)

  private fun value(function: String, args: String = "[]") = harness.value(MODULE, function, args)

  private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /**
   * Registers a service answering the RecognitionService interface, so the module finds a system
   * recognizer.
   */
  private fun installRecognitionService() {
    val service = ComponentName("com.example.asr", "com.example.asr.AsrService")
    shadowOf(app.packageManager).addServiceIfNotPresent(service)
    shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
  }

  /**
   * The latest recognizer, because the module creates a new one on each restart.
   */
  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun results(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  /**
   * The bodies of the events emitted under `name`, in order.
   */
  private fun events(name: String) = harness.events.filter { it.second == name }.map { it.third!! }

  /** Waits for a promise that a background thread settles. */
  private fun await(promise: HostPromise): HostPromise {
    // A 10-second real-time deadline, idling the main looper between short sleeps so results the
    // background thread posts get delivered.
    val end = System.currentTimeMillis() + 10_000
    while (!promise.settled && System.currentTimeMillis() < end) {
      harness.idle()
      Thread.sleep(10)
    }
    harness.idle()
    assertTrue("promise settled", promise.settled)
    return promise
  }

  /** A microphone that hears [total] samples of a square wave, then nothing. */
  private class Tone(private var total: Int, private val amplitude: Short = 8192) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Volatile because the capture thread sets it and the test thread polls it.
     */
    @Volatile var served = false

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
      // Once the samples are used up, this signals `served` and returns nothing after a short
      // sleep, so the reader doesn't spin.
      if (total == 0) {
        served = true
        Thread.sleep(5)
        return 0
      }
      // Fills alternate ±`amplitude`; 8,192 / 32,768 = 0.25, which the cloud test reads back as
      // its first sample.
      val count = minOf(sizeInShorts, total)
      for (i in 0 until count) audioData[offsetInShorts + i] = if (i % 2 == 0) amplitude else (-amplitude).toShort()
      total -= count
      return count
    }
  }

  /** Starts a recording through [function] and lets the microphone deliver [samples]. */
  private fun record(function: String, samples: Int) {
    grantMicrophone()
    val tone = Tone(samples)
    ShadowAudioRecord.setSource(tone)
    assertNull(await(call(function)).errorCode)
    val end = System.currentTimeMillis() + 10_000
    // Waits until every sample has been read, so the take holds exactly `samples`.
    while (!tone.served && System.currentTimeMillis() < end) Thread.sleep(5)
  }

  /**
   * A model directory with both required files, under `speech-packs` in the app's files directory.
   */
  private fun modelDir(): File = File(app.filesDir, "speech-packs/sense-voice").apply {
    mkdirs()
    File(this, LocalModelSpec.MODEL_FILE).writeText("onnx")
    File(this, LocalModelSpec.TOKENS_FILE).writeText("tokens")
  }

  private fun options(dir: File = modelDir()) =
    """{"modelDir": "file://${dir.absolutePath}", "modelType": "sense_voice", "language": "zh", "useItn": true}"""

  @Test
  fun availabilityAndModeFollowTheInstalledRecognizers() {
    // With no recognition service the mode is "none"; an installed service gives "native", and
    // on-device availability gives "onDevice".
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    assertEquals(false, value("isAvailable"))
    assertEquals("none", value("getRecognitionMode"))
    installRecognitionService()
    assertEquals(true, value("isAvailable"))
    assertEquals("native", value("getRecognitionMode"))
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    assertEquals("onDevice", value("getRecognitionMode"))
  }

  @Test
  fun requestPermissionAnswersFromTheGrant() {
    // The answer follows the current microphone grant.
    assertEquals(false, value("requestPermission"))
    grantMicrophone()
    assertEquals(true, value("requestPermission"))
  }

  @Test
  fun systemRecognizerJoinsResultsAcrossRestartsUntilStopped() {
    grantMicrophone()
    installRecognitionService()
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // The locale list "zh-HK, en-US" resolves its first entry to "yue-Hant-HK", and the start
    // stays pending until the recognizer is ready.
    val ready = call("startRecognitionWhenReady", "[\"zh-HK, en-US\"]")
    assertFalse(ready.settled)
    val first = recognizer()
    assertEquals("yue-Hant-HK", first.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    first.triggerOnReadyForSpeech(Bundle())
    assertTrue(ready.settled && ready.errorCode == null)

    // An RMS of 10 is reported as a level of 0.3.
    first.triggerOnRmsChanged(10f)
    first.triggerOnPartialResults(results("你好"))
    // A final result without a stop ends this recognizer, and a new one starts 120 ms later; its
    // text is added to what came before.
    first.triggerOnResults(results("你好"))
    assertTrue(first.isDestroyed)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
    val second = recognizer()
    second.triggerOnPartialResults(results("世界"))
    // The stop comes before the second final result, so that result is the one flagged final.
    call("stopRecognition")
    second.triggerOnResults(results("世界"))

    assertEquals(0.3, events("onAudioLevel").single()["level"] as Double, 1e-6)
    val texts = events("onTranscriptionResult").map { it["text"] to it["isFinal"] }
    // Results before the stop are all sent as non-final, and later text is appended to the earlier
    // text.
    assertEquals(listOf("你好" to false, "你好" to false, "你好世界" to false, "你好世界" to true), texts)
    assertEquals("yue-Hant-HK", events("onTranscriptionResult").last()["resolvedLocale"])
    assertTrue(events("onTranscriptionError").isEmpty())
  }

  @Test
  fun systemRecognizerErrorsArriveAsEventsOrRejections() {
    // Without the microphone grant the start is rejected.
    assertEquals("ERR_PERMISSION", call("startRecognition", "[\"en-US\"]").errorCode)
    grantMicrophone()
    installRecognitionService()
    // A locale list with no usable entry is refused.
    assertEquals("ERR_RECOGNITION_UNAVAILABLE", call("startRecognition", "[\" , \"]").errorCode)

    // On-device has no model for the language: the session goes on with the network recognizer.
    assertEquals(Unit, value("startRecognition", "[\"en-US\"]"))
    // This error only switches recognizers; the network error after it is the one reported, with
    // its native code.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
    assertEquals(
      listOf(mapOf("code" to "native_failed", "message" to "SpeechRecognizer error 2", "nativeCode" to 2)),
      events("onTranscriptionError")
    )

    // While a start waits for readiness, an error rejects it; without readiness it times out.
    val denied = call("startRecognitionWhenReady", "[\"en-US\"]")
    // An error while the start waits for readiness rejects the promise instead of emitting an
    // event.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
    assertEquals("permission_denied", denied.errorCode)
    val late = call("startRecognitionWhenReady", "[\"en-US\"]")
    // No readiness within 8 s rejects with a timeout, and still only the earlier error event
    // exists.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    assertEquals("ERR_NATIVE_START_TIMEOUT", late.errorCode)
    assertEquals(1, events("onTranscriptionError").size)
  }

  @Test
  fun cancelRecognitionEndsWithoutAFinalResult() {
    grantMicrophone()
    installRecognitionService()
    assertEquals(Unit, value("startRecognition", "[\"en-US\"]"))
    val current = recognizer()
    current.triggerOnPartialResults(results("hello"))
    call("cancelRecognition")
    // Results arriving after the cancel emit nothing, so only the earlier partial is seen.
    current.triggerOnResults(results("hello world"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(current.isDestroyed)
    assertEquals(listOf(false), events("onTranscriptionResult").map { it["isFinal"] })
  }

  @Test
  fun cloudRecordingReturnsA16kMonoWav() {
    // 16,000 samples is 1 s at 16 kHz.
    record("startCloudRecording", 16_000)
    @Suppress("UNCHECKED_CAST")
    val result = value("stopCloudRecording") as Map<String, Any?>
    assertEquals(1000.0, result["durationMs"])
    assertEquals(16_000, result["sampleRate"])
    val wav = File(app.cacheDir, "take.wav").apply { writeBytes(Base64.getDecoder().decode(result["base64"] as String)) }
    // A 44-byte header plus 2 bytes for each sample.
    assertEquals(44L + 32_000, wav.length())
    val samples = readWav16kMono(wav)!!
    assertEquals(16_000, samples.size)
    assertEquals(0.25f, samples[0])
    val levels = events("onAudioLevel").map { it["level"] as Double }
    // Four level events, each higher than the last, with the final one between 0.5 and 1.0.
    assertEquals(4, levels.size)
    assertTrue(levels.zipWithNext().all { (a, b) -> b > a } && levels.last() in 0.5..1.0)
  }

  @Test
  fun cancelCloudRecordingDropsTheCapture() {
    record("startCloudRecording", 8_000)
    // After a cancel, a stop finds no captured audio.
    assertEquals(Unit, value("cancelCloudRecording"))
    @Suppress("UNCHECKED_CAST")
    assertEquals(0.0, (value("stopCloudRecording") as Map<String, Any?>)["durationMs"])
  }

  @Test
  fun localRecognizerSupportAndModelsDir() {
    @Suppress("UNCHECKED_CAST")
    val support = value("getLocalRecognizerSupport") as Map<String, Any?>
    assertEquals(true, support["supported"])
    assertEquals(false, support["lowRamDevice"])
    assertEquals("file://${File(app.filesDir, "speech-packs").absolutePath}", value("getLocalModelsDir"))
    assertTrue(File(app.filesDir, "speech-packs").isDirectory)
  }

  @Test
  fun localRecordingIsRecognizedOnStop() {
    val options = options()
    // 24,000 samples is 1.5 s.
    record("startLocalRecording", 24_000)
    @Suppress("UNCHECKED_CAST")
    val result = await(call("stopLocalRecording", "[$options]")).value as Map<String, Any?>
    assertEquals("24000 samples", result["text"])
    assertEquals(1500.0, result["durationMs"])
  }

  @Test
  fun localFileIsChunkedAndItsSilentTailSkipped() {
    // 20 s of tone, then 10 s of silence: cut in the silence, and the silent chunk is not decoded.
    val pcm = ShortArray(480_000) { if (it < 320_000) (if (it % 2 == 0) 4000 else -4000).toShort() else 0 }
    val file = wavFile(File(app.cacheDir, "memo.wav"), pcm)
    @Suppress("UNCHECKED_CAST")
    val result = await(call("recognizeLocalFile", "[\"file://${file.absolutePath}\", ${options()}]")).value as Map<String, Any?>
    // 321,600 is the 320,000 tone samples plus 1,600 (0.1 s) of silence before the cut; the rest
    // of the silence is never decoded.
    assertEquals("321600 samples", result["text"])
    assertEquals(30_000.0, result["durationMs"])
  }

  @Test
  fun localRecognitionRefusesOtherFormatsAndMissingModels() {
    val file = wavFile(File(app.cacheDir, "cd.wav"), ShortArray(100), sampleRate = 44_100)
    assertEquals("ERR_AUDIO_FORMAT", await(call("recognizeLocalFile", "[\"${file.absolutePath}\", ${options()}]")).errorCode)
    val good = wavFile(File(app.cacheDir, "ok.wav"), ShortArray(100))
    val dir = modelDir()
    // Deleting the tokens file makes the model check fail with "tokens_missing".
    File(dir, LocalModelSpec.TOKENS_FILE).delete()
    val missing = await(call("recognizeLocalFile", "[\"${good.absolutePath}\", ${options(dir)}]"))
    assertEquals("ERR_LOCAL_MODEL" to "tokens_missing", missing.errorCode to missing.errorMessage)
    // A model type other than "sense_voice" is refused.
    val unknown = await(call("recognizeLocalFile", "[\"${good.absolutePath}\", {\"modelDir\": \"${dir.absolutePath}\", \"modelType\": \"whisper\"}]"))
    assertEquals("unsupported_model_type", unknown.errorMessage)
    // A recording that caught nothing gives empty text without the recognizer.
    assertEquals("", (await(call("stopLocalRecording", "[{}]")).value as Map<*, *>)["text"])
  }

  @Test
  fun warmAndReleaseTheLocalRecognizer() {
    // Warming succeeds with a valid model directory and answers false when `modelDir` is missing.
    assertEquals(true, await(call("warmLocalRecognizer", "[${options()}]")).value)
    assertEquals(false, await(call("warmLocalRecognizer", "[{\"modelType\": \"sense_voice\"}]")).value)
    assertEquals(Unit, value("releaseLocalRecognizer"))
  }

  @Test
  fun fileHashAndSizes() {
    val file = File(app.filesDir, "abc.txt").apply { writeText("abc") }
    // The SHA-256 of "abc".
    assertEquals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      value("fileSha256", "[\"file://${file.absolutePath}\"]")
    )
    assertEquals("ERR_FILE_NOT_FOUND", call("fileSha256", "[\"/nowhere/x\"]").errorCode)
    // Sizes come back as Doubles, with null for a path that does not exist.
    assertEquals(listOf(3.0, null), value("fileSizes", "[[\"${file.absolutePath}\", \"/nowhere/x\"]]"))
  }

  @Test
  fun voiceMemoPlaysAndStops() {
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/memos/a.m4a"), ShadowMediaPlayer.MediaInfo(2_500, 0))
    // The duration comes from the registered media info.
    assertEquals(mapOf("durationMs" to 2_500.0), value("playVoiceMemo", "[\"/memos/a.m4a\"]"))
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    // Stopping releases the player, leaving it in END.
    value("stopVoiceMemo")
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)

    ShadowMediaPlayer.addException(DataSource.toDataSource("/memos/bad.m4a"), IOException("unreadable"))
    // A source that fails to load rejects with ERR_PLAYBACK, and the player is still released.
    assertEquals("ERR_PLAYBACK", call("playVoiceMemo", "[\"/memos/bad.m4a\"]").errorCode)
    assertEquals(ShadowMediaPlayer.State.END, players.last().state)
  }

  companion object {
    const val MODULE = "WelvoVelSpeech"

    /** Writes [pcm] as a PCM16 WAV file. */
    fun wavFile(file: File, pcm: ShortArray, sampleRate: Int = 16_000, channels: Int = 1): File {
      // A 44-byte header plus 2 bytes per sample; samples are always written as 16-bit, and
      // `channels` only changes the header fields.
      val data = java.nio.ByteBuffer.allocate(44 + pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      // The RIFF size is 36 header bytes plus the data, and the fmt chunk is 16 bytes.
      data.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
      // Format 1 (PCM), then the byte rate of rate × channels × 2.
      data.putShort(1).putShort(channels.toShort()).putInt(sampleRate).putInt(sampleRate * channels * 2)
      // Block align, 16 bits per sample, then the data chunk's size.
      data.putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(pcm.size * 2)
      pcm.forEach { data.putShort(it) }
      file.writeBytes(data.array())
      return file
    }
  }
}
