/*
 * Bridges three speech paths to JavaScript as an Expo module: the platform SpeechRecognizer kept
 * listening across restarts, raw 16 kHz mono PCM capture returned as a base64 WAV, and a local
 * speech pack run over that PCM or a WAV file, plus voice memo playback. The platform path runs on
 * the main thread: startNativeRecognition resets state and acquires the microphone route, listen
 * creates a recognizer whose Listener feeds committedText and partialText, and restartSoon chains
 * fresh recognizers until finishNativeRecognition or an error ends the session through
 * completeFinish and teardownRecognizer. Stale timers and callbacks are dropped by comparing the
 * sessionId and recognizer generation they captured with the current ones. Capture runs on its own
 * threads under cloudLock and pcmLock, with cloudSession playing the same staleness role. Local
 * recognition is serialized on one executor and released after 30 s idle, under memory pressure or
 * on destroy.
 */
package expo.modules.timemindspeech

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log

import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import kotlin.math.log10
import kotlin.math.sqrt

class WelvoVelSpeechModule : Module() {
  /**
   * Main-thread handler that carries start and finish timeouts, restart delays, idle release
   * timers and microphone route changes.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The context is looked up lazily through the lambda, so a lost React context yields null rather
   * than a held reference.
   */
  internal val micRoute = BluetoothMicRoute({ appContext.reactContext?.applicationContext }, mainHandler)
  /**
   * Fixed identity under which the platform recognizer holds the microphone route, so
   * teardownRecognizer releases exactly that claim and never a capture's CloudRouteOwner claim.
   */
  private val nativeRouteOwner = Any()

  /**
   * The lambda disposes a recognizer handed to it: cancel, then destroy, each in its own try so
   * destroy still runs if cancel throws.
   */
  private val recognizers = RecognitionSegments<SpeechRecognizer> { old ->
    try {
      old.cancel()
    } catch (_: Exception) {
    }
    try {
      old.destroy()
    } catch (_: Exception) {
    }
  }
  /**
   * Chosen per session in startNativeRecognition and read by createRecognizer; onError may flip it
   * to false to fall back to the general recognizer for the rest of the session.
   */
  private var usingOnDevice = false
  private var sessionActive = false
  /**
   * True between finishNativeRecognition and completeFinish; while set, results and errors end the
   * session instead of restarting.
   */
  private var finishing = false
  /**
   * Incremented on every start and every teardown, so timeouts, restarts and Listener callbacks
   * that captured an older value do nothing.
   */
  private var sessionId = 0
  private var languageTag = ""
  /**
   * committedText holds text from recognizers that have already ended this session; partialText is
   * the live hypothesis of the current one, joined on by accumulated.
   */
  private var committedText = ""
  private var partialText = ""
  private var smoothedLevel = 0f
  private var detectedSpeech = false
  /**
   * Counts restarts since speech was last heard; onBeginningOfSpeech resets it and restartSoon
   * ends the session once it passes 30.
   */
  private var consecutiveRestarts = 0
  private var startTimeout: Runnable? = null
  private val startGate = RecognitionStartGate()
  private var finishTimeout: Runnable? = null

  /**
   * Volatile because the read loop thread polls it while stopCapture clears it from another
   * thread.
   */
  @Volatile private var cloudRecording = false
  private var audioRecord: AudioRecord? = null
  private var cloudThread: Thread? = null
  /**
   * Generation counter for capture: each start and each stop increments it under cloudLock, and
   * start threads compare against it before committing an AudioRecord.
   */
  private var cloudSession = 0
  private val cloudLock = Any()
  /**
   * Little-endian 16-bit PCM written by the read loop and drained by stopCapture; every access is
   * under pcmLock.
   */
  private val pcmBuffer = ByteArrayOutputStream()
  private val pcmLock = Any()

  private var memoryCallbacks: ComponentCallbacks2? = null
  private var player: MediaPlayer? = null

  /**
   * Throws ERR_CONTEXT_LOST instead of returning null, so callers fail with a coded error once the
   * React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("ERR_CONTEXT_LOST", "React context lost", null)

  override fun definition() = ModuleDefinition {
    Name("WelvoVelSpeech")
    Events("onTranscriptionResult", "onTranscriptionError", "onAudioLevel")

    // Release the local recognizer when the OS asks for memory back.
    OnCreate { registerMemoryCallbacks() }

    AsyncFunction("isAvailable") {
      SpeechRecognizer.isRecognitionAvailable(context)
    }

    AsyncFunction("requestPermission") { promise: Promise ->
      val registry = appContext.permissions
      if (registry == null) {
        // Without a permissions registry no prompt is shown; the current grant state is reported
        // instead.
        promise.resolve(hasRecordPermission())
      } else {
        registry.askForPermissions(
          PermissionsResponseListener { result ->
            promise.resolve(result[Manifest.permission.RECORD_AUDIO]?.status == PermissionsStatus.GRANTED)
          },
          Manifest.permission.RECORD_AUDIO
        )
      }
    }

    AsyncFunction("getRecognitionMode") {
      when {
        // On-device recognition is only queried on API 31 and later; older devices fall through to
        // the general availability check.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context) -> "onDevice"

        SpeechRecognizer.isRecognitionAvailable(context) -> "native"
        else -> "none"
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startRecognition") { locale: String ->
      startNativeRecognition(locale)
    }.runOnQueue(Queues.MAIN)

    // Unlike startRecognition, this promise is settled later through startGate, when the
    // recognizer reports ready or fails; only synchronous start errors are turned into rejections
    // here.
    AsyncFunction("startRecognitionWhenReady") { locale: String, promise: Promise ->
      try {
        startNativeRecognition(locale, promise)
      } catch (error: CodedException) {
        promise.reject(error)
      } catch (error: Exception) {
        promise.reject("ERR_NATIVE_START", error.message ?: "Recognizer start failed", error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopRecognition") {
      // Requests a graceful finish; the final text arrives afterwards as an onTranscriptionResult
      // or onTranscriptionError event.
      finishNativeRecognition()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancelRecognition") {
      teardownRecognizer()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startCloudRecording") { promise: Promise ->
      startCloudRecording(promise)
    }

    AsyncFunction("stopCloudRecording") {
      // Returns the captured audio as a base64 WAV map; cancelCloudRecording discards the audio
      // and returns nothing.
      stopCloudRecording(true)
    }

    AsyncFunction("cancelCloudRecording") {
      stopCloudRecording(false)
      Unit
    }

    // -- Local speech pack --
    // Reports whether the local recognizer can run and the device's memory.
    AsyncFunction("getLocalRecognizerSupport") {
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      val memoryInfo = ActivityManager.MemoryInfo()
      // If the service is missing, getMemoryInfo is skipped, MemoryInfo keeps its initial values
      // and lowRamDevice falls back to false.
      activityManager?.getMemoryInfo(memoryInfo)

      mapOf(
        "supported" to LocalSpeechRecognizer.isSupported(appContext.reactContext?.applicationInfo?.nativeLibraryDir),
        "is64Bit" to Build.SUPPORTED_64_BIT_ABIS.isNotEmpty(),
        "totalMemoryMb" to (memoryInfo.totalMem / (1024.0 * 1024.0)),
        "availableMemoryMb" to (memoryInfo.availMem / (1024.0 * 1024.0)),
        "lowRamDevice" to (activityManager?.isLowRamDevice ?: false)
      )
    }

    // The fixed directory that speech pack files are stored under.
    AsyncFunction("getLocalModelsDir") {
      val dir = File(context.filesDir, "speech-packs")
      // Fails only when the path is not already a directory and cannot be created.
      if (!dir.isDirectory && !dir.mkdirs()) {
        throw CodedException("ERR_STORAGE", "Unable to create the speech pack directory", null)
      }
      Uri.fromFile(dir).toString()
    }

    // Shares the capture path with startCloudRecording; stopLocalRecording hands the PCM to the
    // local recognizer instead of encoding it.
    AsyncFunction("startLocalRecording") { promise: Promise ->
      startCloudRecording(promise)
    }

    // options: the same Map shape `warmLocalRecognizer` takes.
    AsyncFunction("stopLocalRecording") { options: Map<String, Any?>, promise: Promise ->
      val pcm = stopCapture(true)
      // stopCapture runs on this call's own queue and may block up to about a second joining the
      // read loop before recognition is queued.
      recognizeInBackground(options, pcm, promise)
    }

    AsyncFunction("recognizeLocalFile") { path: String, options: Map<String, Any?>, promise: Promise ->
      val samples = readWav16kMono(File(LocalModelSpec.fileUriPath(path)))
      if (samples == null) {
        promise.reject(
          "ERR_AUDIO_FORMAT",
          "Only 16 kHz mono 16-bit WAV files can be recognized",
          null
        )
      } else {
        // Duration comes from the sample count: 48,000 samples at 16,000 Hz give 3000 ms.
        recognizeSamplesInBackground(
          options,
          samples,
          samples.size * 1000.0 / SAMPLE_RATE,
          promise
        )
      }
    }

    AsyncFunction("fileSha256") { path: String ->
      val file = File(LocalModelSpec.fileUriPath(path))
      // Only regular files are hashed; a missing path or a directory fails with
      // ERR_FILE_NOT_FOUND.
      if (!file.isFile) throw CodedException("ERR_FILE_NOT_FOUND", "File does not exist", null)
      val digest = MessageDigest.getInstance("SHA-256")
      FileInputStream(file).use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      // Each byte becomes two lowercase hex digits, giving a 64-character string for the 32-byte
      // digest.
      digest.digest().joinToString("") { "%02x".format(it) }
    }

    // The result keeps the input's order and length, with null for any path that is not an
    // existing regular file.
    AsyncFunction("fileSizes") { paths: List<String> ->
      paths.map { path ->
        File(LocalModelSpec.fileUriPath(path)).takeIf(File::isFile)?.length()?.toDouble()
      }
    }

    AsyncFunction("warmLocalRecognizer") { options: Map<String, Any?>, promise: Promise ->
      val spec = try {
        LocalModelSpec.fromOptions(options)
      } catch (_: Exception) {
        null
      }
      // Bad options, an invalid spec or missing native support all resolve false instead of
      // rejecting, so warming never reports an error.
      if (spec == null || spec.validate() != null || !LocalSpeechRecognizer.isSupported(appContext.reactContext?.applicationInfo?.nativeLibraryDir)) {
        promise.resolve(false)
      } else if (!enqueueLocalTask {
          // Loads the speech pack by running it once over a short silence.
          try {
            // SAMPLE_RATE / 10 is 1,600 zero samples, i.e. 100 ms of silence.
            LocalSpeechRecognizer.recognize(spec, FloatArray(SAMPLE_RATE / 10), SAMPLE_RATE)
            // Warming counts as use, so the idle release countdown restarts from here.
            scheduleLocalIdleRelease()
            promise.resolve(true)
          } catch (_: Throwable) {
            promise.resolve(false)
          }
        }
      ) {
        // enqueueLocalTask returned false because the executor has been shut down in OnDestroy.
        promise.resolve(false)
      }
    }

    AsyncFunction("releaseLocalRecognizer") {
      // Queued behind any pending recognition rather than run inline, so it never releases the
      // recognizer mid-task.
      enqueueLocalTask { LocalSpeechRecognizer.release() }
      Unit
    }

    // Stops recognition and any current playback before playing the memo.
    AsyncFunction("playVoiceMemo") { path: String ->
      teardownRecognizer()
      stopPlayback()
      val mediaPlayer = MediaPlayer()
      try {
        if (path.startsWith("file://") || path.startsWith("content://")) {
          mediaPlayer.setDataSource(context, Uri.parse(path))
        } else {
          mediaPlayer.setDataSource(path)
        }
        // On natural completion the player releases itself and clears the field only if it is
        // still the current player, so a newer memo started meanwhile stays referenced.
        mediaPlayer.setOnCompletionListener {
          it.release()
          if (player === it) player = null
        }
        // prepare is synchronous, so the duration is known when the map is returned.
        mediaPlayer.prepare()
        mediaPlayer.start()
      } catch (error: Exception) {
        // A failed player is released here and never stored in player.
        mediaPlayer.release()
        throw CodedException("ERR_PLAYBACK", error.message ?: "Playback failed", error)
      }
      player = mediaPlayer
      mapOf("durationMs" to mediaPlayer.duration.toDouble())
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopVoiceMemo") {
      stopPlayback()
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // Capture stops synchronously; recognizer and playback teardown are posted to the main
      // handler, where the rest of their state is touched.
      stopCloudRecording(false)
      unregisterMemoryCallbacks()
      // Release the recognizer before the executor shuts down.
      localDestroyed = true
      enqueueLocalTask { LocalSpeechRecognizer.release() }
      // shutdown still runs tasks already queued, including the release above, but rejects new
      // ones, so later enqueueLocalTask calls return false.
      localExecutor.shutdown()
      mainHandler.post {
        localIdleRelease?.let(mainHandler::removeCallbacks)
        localIdleRelease = null
      }
      mainHandler.post {
        teardownRecognizer()
        stopPlayback()
      }
    }
  }

  private fun recognizeInBackground(
    options: Map<String, Any?>,
    pcm: ByteArray,
    promise: Promise
  ) {
    // 16 kHz mono 16-bit PCM is 32,000 bytes per second: 64,000 bytes give 2000 ms.
    val audioMs = pcm.size * 1000.0 / 32_000.0
    // An empty capture resolves with empty text without touching the recognizer.
    if (pcm.isEmpty()) {
      promise.resolve(mapOf("text" to "", "durationMs" to audioMs, "elapsedMs" to 0.0))
      return
    }
    recognizeSamplesInBackground(options, pcm16ToFloat(pcm), audioMs, promise)
  }

  private fun recognizeSamplesInBackground(
    options: Map<String, Any?>,
    samples: FloatArray,
    audioMs: Double,
    promise: Promise
  ) {
    // Option parsing errors reject with ERR_LOCAL_MODEL; validate returns a message for an invalid
    // spec and null when it passes.
    val spec = try {
      LocalModelSpec.fromOptions(options)
    } catch (error: Exception) {
      promise.reject("ERR_LOCAL_MODEL", error.message ?: "Invalid speech pack options", error)
      return
    }
    spec.validate()?.let {
      promise.reject("ERR_LOCAL_MODEL", it, null)
      return
    }
    if (!LocalSpeechRecognizer.isSupported(appContext.reactContext?.applicationInfo?.nativeLibraryDir)) {
      promise.reject(
        "ERR_LOCAL_UNSUPPORTED",
        "On-device recognition is not available on this device",
        null
      )
      return
    }
    // Spec and samples are captured by the task; the promise is settled only from the executor
    // thread.
    val queued = enqueueLocalTask {
        val started = System.currentTimeMillis()
        try {
          val text = LocalSpeechRecognizer.recognize(spec, samples, SAMPLE_RATE)
          // elapsedMs covers the recognize call alone, not time spent waiting in the queue.
          val elapsed = System.currentTimeMillis() - started
          Log.i(
            TAG,
            "local speech pack recognize: audio=${audioMs.toInt()} ms, elapsed=$elapsed ms, " +
              "chars=${text.length} (${spec.modelType}, threads=${spec.numThreads})"
          )
          scheduleLocalIdleRelease()
          promise.resolve(
            mapOf(
              "text" to text,
              "durationMs" to audioMs,
              "elapsedMs" to elapsed.toDouble()
            )
          )
        } catch (error: UnsatisfiedLinkError) {
          // A missing native library is reported as unsupported without calling release.
          promise.reject(
            "ERR_LOCAL_UNSUPPORTED",
            error.message ?: "On-device recognition is not available",
            null
          )
        } catch (error: Throwable) {
          // Unlike the UnsatisfiedLinkError branch, any other failure releases the recognizer
          // before rejecting.
          LocalSpeechRecognizer.release()
          promise.reject("ERR_LOCAL_RECOGNITION", error.message ?: "On-device recognition failed", null)
        }
      }
    // Rejected only when OnDestroy has already shut the executor down.
    if (!queued) {
      promise.reject("ERR_CONTEXT_LOST", "Speech module has been destroyed", null)
    }
  }

  // Every local recognizer access runs on this one executor, strictly one at
  // a time, so none of it runs on the main thread.
  private val localExecutor: ExecutorService =
    Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "WelvoVelLocalAsr") }
  /**
   * The currently armed idle release runnable; touched only on the main thread, and a runnable
   * that no longer matches this field does nothing.
   */
  internal var localIdleRelease: Runnable? = null

  /**
   * Volatile because OnDestroy sets it while main-thread runnables read it.
   */
  @Volatile internal var localDestroyed = false

  /**
   * Wraps execute so callers learn of a shut-down executor through false rather than an exception.
   */
  internal fun enqueueLocalTask(task: () -> Unit): Boolean = try {
    localExecutor.execute { task() }
    true
  } catch (_: RejectedExecutionException) {
    false
  }

  // Restarts the idle release timer on the main thread. Its runnable
  // re-enters the recognizer queue, so it always runs after any recognition
  // that was already enqueued.
  internal fun scheduleLocalIdleRelease() {
    mainHandler.post {
      if (localDestroyed) return@post
      // Cancelling the previous timer makes the countdown restart from the latest use.
      localIdleRelease?.let(mainHandler::removeCallbacks)
      val runnable = object : Runnable {
        override fun run() {
          // A runnable replaced by a later scheduling, or cleared on destroy, returns without
          // releasing.
          if (localDestroyed || localIdleRelease !== this) return
          localIdleRelease = null
          enqueueLocalTask { LocalSpeechRecognizer.release() }
        }
      }
      localIdleRelease = runnable
      // LOCAL_IDLE_CHECK_MS is 30,000, so the recognizer is released 30 s after its last use
      // unless used again.
      mainHandler.postDelayed(runnable, LOCAL_IDLE_CHECK_MS)
    }
  }

  // Under memory pressure the local recognizer is released on its own queue
  // instead of inline.
  private fun registerMemoryCallbacks() {
    // Registration needs the application context; without one, or when already registered, it is
    // skipped.
    val app = appContext.reactContext?.applicationContext ?: return
    if (memoryCallbacks != null) return
    val callbacks = object : ComponentCallbacks2 {
      override fun onConfigurationChanged(newConfig: Configuration) {}
      override fun onLowMemory() {
        enqueueLocalTask { LocalSpeechRecognizer.release() }
      }
      override fun onTrimMemory(level: Int) {
        // Levels at or above TRIM_MEMORY_RUNNING_LOW trigger a release; milder trims are ignored.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
          enqueueLocalTask { LocalSpeechRecognizer.release() }
        }
      }
    }
    app.registerComponentCallbacks(callbacks)
    memoryCallbacks = callbacks
  }

  private fun unregisterMemoryCallbacks() {
    val callbacks = memoryCallbacks ?: return
    // The field is cleared first, so a repeat call returns early even if unregistering throws.
    memoryCallbacks = null
    try {
      context.applicationContext?.unregisterComponentCallbacks(callbacks)
    } catch (_: Exception) {
    }
  }

  private fun hasRecordPermission(): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  private fun startNativeRecognition(locale: String, readyPromise: Promise? = null) {
    // One start path: any reachable state gets the full teardown first.
    teardownRecognizer()
    stopCloudRecording(false)
    stopPlayback()
    if (!hasRecordPermission()) {
      throw CodedException("ERR_PERMISSION", "Microphone permission is required", null)
    }
    // Only the first non-blank entry of a comma-separated list is used: "en-US, fr-FR" selects
    // "en-US"; a blank or all-comma string throws.
    val candidates = locale.split(",").map(String::trim).filter { it.isNotEmpty() }
    val selected = candidates.firstOrNull()
      ?: throw CodedException("ERR_RECOGNITION_UNAVAILABLE", "recognition_unavailable", null)
    val currentContext = context
    val onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      SpeechRecognizer.isOnDeviceRecognitionAvailable(currentContext)
    // Without on-device support the general recognizer must be available, or the start fails
    // before any state changes.
    if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(currentContext)) {
      throw CodedException("ERR_NATIVE_UNAVAILABLE", "native_unavailable", null)
    }

    // Every field the Listener reads is reset after the teardown above, so the new session starts
    // with no text, level or restart count.
    sessionId++
    sessionActive = true
    finishing = false
    usingOnDevice = onDevice
    languageTag = androidLanguageTag(selected)
    committedText = ""
    partialText = ""
    consecutiveRestarts = 0
    smoothedLevel = 0f
    detectedSpeech = false
    val session = sessionId
    // With a ready promise, startGate holds its resolve and reject until onReadyForSpeech, a start
    // failure, an emitted error or the 8 s timeout settles it.
    if (readyPromise != null) {
      startGate.begin(
        session,
        { readyPromise.resolve(null) },
        { code, message -> readyPromise.reject(code, message, null) }
      )
      startTimeout = Runnable {
        // The timeout acts only if this session is still active and its gate is still unsettled.
        if (session == sessionId && sessionActive && startGate.isPending(session)) {
          startGate.fail(session, "ERR_NATIVE_START_TIMEOUT", "Recognizer did not become ready")
          teardownRecognizer()
        }
      }
      mainHandler.postDelayed(startTimeout!!, NATIVE_START_TIMEOUT_MS)
    }
    // Start errors propagate to the caller only while acquire runs the
    // callback synchronously.
    var synchronous = true
    try {
      // If acquire runs the callback later, synchronous is already false, so beginListening
      // reports a failure as an event instead of throwing.
      micRoute.acquire(nativeRouteOwner, MicCapture.SYSTEM_RECOGNIZER) {
         beginListening(session, readyPromise, synchronous)
      }
    } finally {
      synchronous = false
    }
  }

  private fun beginListening(session: Int, readyPromise: Promise?, propagate: Boolean) {
    // The route may be granted after a teardown, so a stale session is ignored.
    if (session != sessionId || !sessionActive) return
    // A stop requested while waiting for the route ends the session through completeFinish without
    // ever starting a recognizer.
    if (finishing) {
      completeFinish()
      return
    }
    try {
      listen()
    } catch (error: Exception) {
      val reason = error.message ?: "Recognizer start failed"
      // With a ready promise the failure goes to the gate; otherwise it is thrown during a
      // synchronous start or sent later as a native_failed event.
      if (readyPromise != null) {
        startGate.fail(session, "ERR_NATIVE_START", reason)
        teardownRecognizer()
      } else {
        teardownRecognizer()
        if (propagate) throw error else emitError("native_failed", reason)
      }
    }
  }

  private fun createRecognizer(): SpeechRecognizer {
    val currentContext = context
    // The on-device factory is used only when the session chose it and the API level is 31 or
    // higher.
    return if (usingOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      SpeechRecognizer.createOnDeviceSpeechRecognizer(currentContext)
    } else {
      SpeechRecognizer.createSpeechRecognizer(currentContext)
    }
  }

  private fun listen() {
    // The factory receives a generation number, which the Listener captures with sessionId so
    // isCurrent can reject callbacks from any other recognizer.
    val recognizer = recognizers.acquire { generation ->
      createRecognizer().also {
        it.setRecognitionListener(Listener(sessionId, generation))
      }
    }

    val intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // Offline processing is preferred, not required, and only the top hypothesis is requested.
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // Both silence hints are 4 s, asking the engine to wait longer after speech before ending
        // its own recording.
        putExtra(
          RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
          4_000L
        )
        putExtra(
          RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
          4_000L
        )
      }
    recognizer.startListening(intent)
  }

  // A recognizer ends its own recording by design; transcription continues in a
  // fresh one until the user ends the session explicitly.
  private fun restartSoon(session: Int) {
    recognizers.retire()
    // The generation read after retiring is captured, so the delayed restart runs only if no
    // teardown or other restart has changed it since.
    val generation = recognizers.generation
    // Bound the restarts so a recognizer that keeps stopping ends the session.
    if (++consecutiveRestarts > 30) {
      // The 31st restart with no onBeginningOfSpeech in between ends the session with no_speech.
      emitError("no_speech", "Recognizer kept stopping")
      teardownRecognizer()
      return
    }
    // The 120 ms delay separates the retired recognizer from the new one; the check inside also
    // drops the restart if a finish began meanwhile.
    mainHandler.postDelayed(
      {
        if (
          session == sessionId &&
            generation == recognizers.generation &&
            sessionActive &&
            !finishing
        ) {
          try {
            listen()
          } catch (error: Exception) {
            emitError("recognition_error", error.message ?: "Restart failed")
            teardownRecognizer()
          }
        }
      },
      120L
    )
  }

  private fun finishNativeRecognition() {
    // Ignored when no session is running or a finish is already pending.
    if (!sessionActive || finishing) return
    finishing = true
    val session = sessionId
    // The graceful path keeps the engine processing; the callback that follows
    // commits the text. The timer is the fallback for a provider that stalls.
    try {
      // Errors from stopListening are ignored because the timer below still completes the session.
      recognizers.current?.stopListening()
    } catch (_: Exception) {
    }
    // If no onResults or onError arrives within 1 s, the session completes with the text collected
    // so far.
    finishTimeout =
      Runnable {
        if (session == sessionId && finishing) completeFinish()
      }
    mainHandler.postDelayed(finishTimeout!!, 1_000L)
  }

  private fun completeFinish(providerError: String? = null, nativeCode: Int? = null) {
    // Committed text plus the last partial hypothesis, so words not yet committed are kept.
    val text = accumulated()
    val terminal = RecognitionFinishPolicy.error(text, detectedSpeech, providerError)
    // RecognitionFinishPolicy.error picks a terminal code from the text, whether speech was heard
    // and any provider error; null means the text goes out as the final result.
    if (terminal != null) emitError(terminal, "Speech recognition did not produce a result", nativeCode) else emitResult(text, true)
    // A provider callback may arrive after this point, so the session
    // teardown must mark the generation and busy engine retired.
    teardownRecognizer()
  }

  internal fun teardownRecognizer() {
    // Timers are cancelled and the gate cancelled before the session counter moves, so nothing
    // pending acts on the old session.
    startTimeout?.let(mainHandler::removeCallbacks)
    startTimeout = null
    startGate.cancel()
    finishTimeout?.let(mainHandler::removeCallbacks)
    finishTimeout = null
    // Incrementing sessionId, not just clearing sessionActive, invalidates every Listener and
    // posted runnable that captured the old value.
    sessionId++
    sessionActive = false
    finishing = false
    recognizers.retire()
    // Releases only the claim made under nativeRouteOwner.
    micRoute.release(nativeRouteOwner)
  }

  private fun accumulated(): String = joinText(committedText, partialText).trim()

  /**
   * Example: "hello" and "world" give "hello world" for en-US, but "ab" and "cd" give "abcd" for a
   * ja tag.
   */
  private fun joinText(first: String, second: String): String = when {
    first.isEmpty() -> second
    second.isEmpty() -> first
    usesSpaces() -> "$first $second"
    else -> first + second
  }

  private fun usesSpaces(): Boolean {
    // Tags are matched by prefix, so "zh-CN", "yue-Hant-HK" and "ja-JP" are all joined without
    // spaces.
    val language = languageTag.lowercase()
    return !(
      language.startsWith("zh") || language.startsWith("yue") ||
        language.startsWith("cmn") || language.startsWith("ja") || language.startsWith("th")
      )
  }

  private fun emitResult(text: String, isFinal: Boolean) {
    // confidence is always sent as 0.0, and resolvedLocale is the tag after androidLanguageTag
    // mapping.
    sendEvent(
      "onTranscriptionResult",
      mapOf(
        "text" to text,
        "isFinal" to isFinal,
        "confidence" to 0.0,
        "resolvedLocale" to languageTag,
        "didDetectSpeech" to detectedSpeech
      )
    )
  }

  private fun emitError(code: String, message: String, nativeCode: Int? = null) {
    // While a ready promise is still pending, the error rejects it instead of reaching listeners
    // as an event, and the start timeout is cancelled.
    if (startGate.isPending(sessionId)) {
      startTimeout?.let(mainHandler::removeCallbacks)
      startTimeout = null
      startGate.fail(sessionId, code, message)
      return
    }
    // nativeCode is -1 when no platform error code is given.
    sendEvent(
      "onTranscriptionError",
      mapOf("code" to code, "message" to message, "nativeCode" to (nativeCode ?: -1))
    )
  }

  // Cantonese and Hong Kong/Macau Chinese tags map to the "yue-Hant-HK"
  // recognizer language.
  private fun androidLanguageTag(tag: String): String =
    when (tag.replace('_', '-').lowercase()) {
      "zh-hk", "zh-mo", "yue", "yue-hk" -> "yue-Hant-HK"
      else -> tag.replace('_', '-')
    }

  private fun startCloudRecording(promise: Promise) {
    try {
      // Recognizer and playback teardown are posted to the main thread, while any previous capture
      // is stopped synchronously below.
      mainHandler.post {
        teardownRecognizer()
        stopPlayback()
      }
      stopCloudRecording(false)
      if (!hasRecordPermission()) {
        throw CodedException("ERR_PERMISSION", "Microphone permission is required", null)
      }
      // A later start or stop bumps the generation, so a stale start is
      // dropped before capture begins.
      val session =
        synchronized(cloudLock) {
          cloudSession += 1
          cloudSession
        }

      // Runs after the teardown posted above; a start superseded in the meantime resolves without
      // recording.
      mainHandler.post {
        if (!isCloudSession(session)) {
          promise.resolve(null)
          return@post
        }
        val routeOwner = CloudRouteOwner(session)
        // The route is held under CloudRouteOwner(session), which stopCapture rebuilds from the
        // stopped session to release it.
        micRoute.acquire(routeOwner, MicCapture.APP_RECORDER) {
          val preferredInput = micRoute.preferredInputDevice()
          // AudioRecord setup runs on its own thread, which settles the promise: resolved once
          // capture starts or is dropped as stale, rejected on error, with the route released
          // whenever capture did not start.
          Thread({
              try {
                if (!beginCloudCapture(session, preferredInput)) {
                  mainHandler.post { micRoute.release(routeOwner) }
                }
                promise.resolve(null)
              } catch (error: CodedException) {
                mainHandler.post { micRoute.release(routeOwner) }
                promise.reject(error)
              } catch (error: Exception) {
                mainHandler.post { micRoute.release(routeOwner) }
                promise.reject("ERR_AUDIO", error.message ?: "Unable to start recording", error)
              }
          }, "WelvoVelCloudStart").start()
        }
      }
    } catch (error: CodedException) {
      // Catches synchronous failures such as the permission check.
      promise.reject(error)
    } catch (error: Exception) {
      promise.reject("ERR_AUDIO", error.message ?: "Unable to start recording", error)
    }
  }

  private fun isCloudSession(session: Int): Boolean =
    synchronized(cloudLock) { session == cloudSession }

  private fun beginCloudCapture(session: Int, preferredInput: AudioDeviceInfo?): Boolean {
    // Early exit for a start superseded before this thread ran.
    if (!isCloudSession(session)) return false
    val minimum =
      AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
    if (minimum <= 0) {
      throw CodedException("ERR_AUDIO", "Microphone input is unavailable", null)
    }
    // At least 6,400 bytes, i.e. 3,200 samples or 200 ms at 16 kHz, even when the platform minimum
    // is smaller.
    val recordBufferSize = maxOf(minimum, 3_200 * 2)
    val candidate =
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        recordBufferSize
      )
    if (candidate.state != AudioRecord.STATE_INITIALIZED) {
      candidate.release()
      throw CodedException("ERR_AUDIO", "Microphone input is unavailable", null)
    }
    if (preferredInput != null) {
      candidate.setPreferredDevice(preferredInput)
    }

    // The session is checked again under cloudLock because a stop may have run while the
    // AudioRecord was built; holding the lock keeps a stop from interleaving until the fields are
    // published.
    synchronized(cloudLock) {
      if (session != cloudSession) {
        candidate.release()
        return false
      }
      // pcmLock is taken inside cloudLock here; stopCapture takes the two locks one after the
      // other, never nested the other way.
      synchronized(pcmLock) { pcmBuffer.reset() }
      try {
        candidate.startRecording()
      } catch (error: Exception) {
        candidate.release()
        throw CodedException("ERR_AUDIO", error.message ?: "Unable to start recording", error)
      }
      audioRecord = candidate
      cloudRecording = true
      cloudThread = Thread({ readLoop(candidate, recordBufferSize) }, "WelvoVelCloudRecorder")
      cloudThread?.start()
      return true
    }
  }

  private fun readLoop(record: AudioRecord, bufferSize: Int) {
    // bufferSize is in bytes, so half as many 16-bit samples are read per pass.
    val shorts = ShortArray(bufferSize / 2)
    val bytes = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    var smoothed = 0f
    while (cloudRecording) {
      val read = record.read(shorts, 0, shorts.size)
      // A non-positive read is skipped and the loop checks cloudRecording again.
      if (read <= 0) continue
      bytes.clear()
      var squareSum = 0.0
      for (i in 0 until read) {
        bytes.putShort(shorts[i])
        // Samples are scaled to [-1, 1) only for the level; the raw shorts are what get buffered.
        val amplitude = shorts[i] / 32_768.0
        squareSum += amplitude * amplitude
      }
      synchronized(pcmLock) {
        // Chunks that would pass MAX_PCM_BYTES are dropped; at 32,000 bytes per second the
        // 1,904,000-byte cap holds 59.5 s, after which levels are still reported.
        if (pcmBuffer.size() + read * 2 <= MAX_PCM_BYTES) pcmBuffer.write(bytes.array(), 0, read * 2)
      }
      val rms = sqrt(squareSum / read)
      // Maps -60..0 dB onto 0..1: an RMS of 0.01 is -40 dB, giving (-40 + 60) / 60 ≈ 0.33; the
      // 1e-7 floor keeps log10 finite for silence, which clamps to 0.
      val db = 20.0 * log10(maxOf(rms, 1e-7))
      val level = ((db + 60.0) / 60.0).toFloat().coerceIn(0f, 1f)
      // Smoothing weights the new level at 30%; the value is local to this loop, so each capture
      // starts from 0.
      smoothed = smoothed * 0.7f + level * 0.3f
      sendEvent("onAudioLevel", mapOf("level" to smoothed.toDouble()))
    }
  }

  private fun stopCloudRecording(keep: Boolean): Map<String, Any> {
    val pcm = stopCapture(keep)
    if (!keep) return emptyMap()
    val durationMs = pcm.size * 1000.0 / 32_000.0
    return mapOf(
      "base64" to Base64.encodeToString(wavHeader(pcm.size) + pcm, Base64.NO_WRAP),
      "durationMs" to durationMs,
      "sampleRate" to SAMPLE_RATE
    )
  }

  private fun stopCapture(keep: Boolean): ByteArray {
    val stopped =
      synchronized(cloudLock) {
        StoppedCloudCapture(cloudSession, audioRecord, cloudThread).also {
          cloudSession += 1
          cloudRecording = false
          audioRecord = null
          cloudThread = null
        }
      }
    stopped.thread?.let { thread ->
      try {
        // Waits at most 1 s for the read loop to see cloudRecording false before the record is
        // stopped and released.
        thread.join(1_000L)
      } catch (_: InterruptedException) {
      }
    }
    val record = stopped.record
    if (record != null) {
      try {
        record.stop()
      } catch (_: Exception) {
      }
      record.release()
    }
    // A new CloudRouteOwner built from the stopped session equals the one the start path acquired
    // with.
    mainHandler.post { micRoute.release(CloudRouteOwner(stopped.session)) }

    return synchronized(pcmLock) {
      // The buffer is reset either way, so a discarded capture's audio never carries into the next
      // one.
      val pcm = if (keep) pcmBuffer.toByteArray() else ByteArray(0)
      pcmBuffer.reset()
      pcm
    }
  }

  private fun wavHeader(dataSize: Int): ByteArray {
    // Standard 44-byte little-endian PCM WAV header: RIFF size, a 16-byte fmt chunk (format 1, 1
    // channel, 16,000 Hz, 32,000 bytes per second, block align 2, 16 bits), then the data size.
    val bytes = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    bytes.put("RIFF".toByteArray(StandardCharsets.US_ASCII))
    // Example: 64,000 data bytes give a RIFF size of 64,036.
    bytes.putInt(36 + dataSize)
    bytes.put("WAVE".toByteArray(StandardCharsets.US_ASCII))
    bytes.put("fmt ".toByteArray(StandardCharsets.US_ASCII))
    bytes.putInt(16)
    bytes.putShort(1)
    bytes.putShort(1)
    bytes.putInt(SAMPLE_RATE)
    bytes.putInt(32_000)
    bytes.putShort(2)
    bytes.putShort(16)
    bytes.put("data".toByteArray(StandardCharsets.US_ASCII))
    bytes.putInt(dataSize)
    return bytes.array()
  }

  /**
   * A data class, so two instances built from the same session are equal.
   */
  private data class CloudRouteOwner(val session: Int)

  /**
   * Values taken out of the shared fields under cloudLock, so the slow join and release run
   * outside the lock.
   */
  private class StoppedCloudCapture(
    val session: Int,
    val record: AudioRecord?,
    val thread: Thread?
  )

  /**
   * With no player only the field is cleared; stop errors are ignored so release still runs.
   */
  internal fun stopPlayback() {
    player?.let {
      try {
        if (it.isPlaying) it.stop()
      } catch (_: Exception) {
      }
      it.release()
    }
    player = null
  }

  companion object {
    /**
     * How long startRecognitionWhenReady waits for onReadyForSpeech before rejecting with
     * ERR_NATIVE_START_TIMEOUT.
     */
    private const val NATIVE_START_TIMEOUT_MS = 8_000L
    private const val LOCAL_IDLE_CHECK_MS = 30_000L
    private const val SAMPLE_RATE = 16_000
    private const val MAX_PCM_BYTES = 1_904_000
    private const val TAG = "WelvoVelSpeech"
  }

  /**
   * Each Listener is bound to the session and recognizer generation it was created for; every
   * callback first checks isCurrent.
   */
  private inner class Listener(
    private val session: Int,
    private val generation: Int
  ) : RecognitionListener {
    /**
     * finishing is included so results and errors still complete a session whose stop is pending.
     */
    private fun isCurrent() =
      session == sessionId &&
        recognizers.isCurrent(generation) &&
        (sessionActive || finishing)

    override fun onReadyForSpeech(params: Bundle?) {
      if (!isCurrent()) return
      startTimeout?.let(mainHandler::removeCallbacks)
      startTimeout = null
      // Settles a pending ready promise; from then on, errors are delivered as events.
      startGate.ready(session)
    }

    override fun onBeginningOfSpeech() {
      if (!isCurrent()) return
      // detectedSpeech feeds the final decision in completeFinish; heard speech also resets the
      // restart budget.
      detectedSpeech = true
      consecutiveRestarts = 0
    }

    override fun onRmsChanged(rmsdB: Float) {
      if (!isCurrent()) return
      // Maps the platform's RMS dB onto 0..1: -2 dB or lower is 0, 10 dB or higher is 1, 4 dB
      // gives 0.5.
      val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
      smoothedLevel = smoothedLevel * 0.7f + level * 0.3f
      sendEvent("onAudioLevel", mapOf("level" to smoothedLevel.toDouble()))
    }

    override fun onPartialResults(partialResults: Bundle?) {
      if (!isCurrent()) return
      val text =
        partialResults
          ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()
      // Blank partials are ignored so a momentary empty hypothesis does not erase the shown text.
      if (!text.isNullOrBlank()) {
        partialText = text
        emitResult(accumulated(), false)
      }
    }

    override fun onResults(results: Bundle?) {
      if (!isCurrent()) return
      val text =
        results
          ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()
          .orEmpty()
      // When the final result is blank, the last partial is committed instead, so text already
      // shown is kept.
      committedText = joinText(committedText, text.ifBlank { partialText }).trim()
      partialText = ""
      if (finishing) {
        completeFinish()
      } else {
        // Outside a finish, each final result is sent as non-final because the session continues
        // in a new recognizer.
        if (committedText.isNotEmpty()) emitResult(committedText, false)
        restartSoon(session)
      }
    }

    override fun onError(error: Int) {
      if (!isCurrent()) return
      // During a finish, every error completes the session, with the mapped code passed as the
      // provider error.
      if (finishing) {
        // No match or a speech timeout is not a provider error here;
        // completeFinish decides from the collected text and detected speech.
        val code = when (error) {
          SpeechRecognizer.ERROR_NO_MATCH,
          SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> null
          SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission_denied"
          SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
          SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "recognition_unavailable"
          else -> "native_failed"
        }
        completeFinish(code, error)
        return
      }
      when (error) {
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
          // Silence, no match and a busy engine are not fatal: pending partial text is committed
          // and listening restarts.
          committedText = joinText(committedText, partialText).trim()
          partialText = ""
          restartSoon(session)
        }
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
          emitError("permission_denied", "Microphone permission is required", error)
          teardownRecognizer()
        }
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
          val currentContext = context
          // Falls back only while the session is on-device, nothing has been transcribed yet and
          // the general recognizer exists.
          if (
            usingOnDevice &&
              accumulated().isEmpty() &&
              SpeechRecognizer.isRecognitionAvailable(currentContext)
          ) {
            // On-device capability exists but the app's language has no
            // offline model yet. Switch to the provider's network model for this
            // session instead of presenting a language that cannot be used.
            usingOnDevice = false
            restartSoon(session)
          } else {
            emitError("recognition_unavailable", "Language $languageTag is not available", error)
            teardownRecognizer()
          }
        }
        else -> {
          // An error after some text is reported as recognition_error, otherwise as native_failed.
          val code = if (accumulated().isNotEmpty()) "recognition_error" else "native_failed"
          emitError(code, "SpeechRecognizer error $error", error)
          teardownRecognizer()
        }
      }
    }

    /**
     * Unused callbacks; the end of an utterance is handled through onResults or onError.
     */
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
  }
}
