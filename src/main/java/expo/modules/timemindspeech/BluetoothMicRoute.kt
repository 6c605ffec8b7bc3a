/*
 * Switches the microphone to a Bluetooth headset for one owner at a time and calls that owner back
 * once the route is ready, has failed or has timed out. acquire asks BluetoothMicPolicy for a
 * route, then starts it either through the communication-device API with a silent keep-alive track
 * or through legacy SCO and its broadcasts. Each route start is tied to a generation number, so
 * listener callbacks from an earlier acquisition are ignored. releaseCurrent undoes every started
 * piece and runs any pending callback, so every acquire ends with onReady being called exactly
 * once.
 */
package expo.modules.timemindspeech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler

internal class BluetoothMicRoute(
  private val contextProvider: () -> Context?,
  private val handler: Handler
) {
  private var owner: Any? = null
  private var audio: AudioManager? = null
  private var route = HeadsetMicRoute.NONE
  /**
   * Incremented by every release; captured by communication listeners to drop late callbacks.
   */
  private var generation = 0
  /**
   * True only after the platform confirmed the route; gates preferredInputDevice.
   */
  private var routed = false
  /**
   * Non-null while a caller still waits; settle and releaseCurrent each clear it before calling,
   * so it runs at most once.
   */
  private var pendingReady: (() -> Unit)? = null
  private var waitTimeout: Runnable? = null
  private var scoReceiver: BroadcastReceiver? = null
  private var communicationListener: Any? = null
  /**
   * Set only after setCommunicationDevice succeeded, so release clears the device only when this
   * instance changed it.
   */
  private var communicationRequested = false
  private var legacyScoStarted = false
  private var keepAlive: AudioTrack? = null
  private var routeContext: Context? = null

  fun acquire(owner: Any, capture: MicCapture, onReady: () -> Unit) {
    // Ends any previous acquisition first, which also fires that owner's pending callback.
    releaseCurrent()
    val context = try { contextProvider() } catch (error: Exception) { null }
    val manager = context?.let {
      try { it.getSystemService(AudioManager::class.java) } catch (error: Exception) { null }
    }
    val selected = if (context != null && manager != null) {
      try { chooseRoute(manager, capture) } catch (error: Exception) { HeadsetMicRoute.NONE }
    } else HeadsetMicRoute.NONE
    // Without a usable route, the caller proceeds at once on the default microphone.
    if (context == null || manager == null || selected == HeadsetMicRoute.NONE) {
      onReady(); return
    }
    this.owner = owner
    this.routeContext = context
    audio = manager
    route = selected
    pendingReady = onReady
    val started = try {
      when (selected) {
        HeadsetMicRoute.LEGACY_SCO -> startLegacySco(context, manager)
        HeadsetMicRoute.COMMUNICATION_SCO ->
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            startCommunication(context, manager, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        HeadsetMicRoute.COMMUNICATION_BLE ->
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            startCommunication(context, manager, AudioDeviceInfo.TYPE_BLE_HEADSET)
        HeadsetMicRoute.NONE -> false
      }
    } catch (error: Exception) { false }
    // releaseCurrent fires the stored onReady, so a failed start still reports ready.
    if (!started) { releaseCurrent(); return }
    // A route may already have settled inside start; otherwise wait at most ROUTE_WAIT_MS (3 s)
    // before proceeding unrouted.
    if (pendingReady != null) {
      val timeout = Runnable { settle() }
      waitTimeout = timeout
      handler.postDelayed(timeout, ROUTE_WAIT_MS)
    }
  }

  fun release(owner: Any) {
    // Compared by equality, so a stale owner cannot tear down a newer acquisition.
    if (this.owner == owner) releaseCurrent()
  }

  fun releaseAll() { releaseCurrent() }

  /**
   * Only a confirmed BLE communication route yields a device; SCO routes return null.
   */
  fun preferredInputDevice(): AudioDeviceInfo? {
    if (route != HeadsetMicRoute.COMMUNICATION_BLE || !routed ||
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    ) return null
    return try {
      audio?.getDevices(AudioManager.GET_DEVICES_INPUTS)
        ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
    } catch (error: Exception) { null }
  }

  private fun chooseRoute(audio: AudioManager, capture: MicCapture): HeadsetMicRoute {
    val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map(::endpoint)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      BluetoothMicPolicy.choose(
        Build.VERSION.SDK_INT,
        capture,
        audio.availableCommunicationDevices.map(::endpoint),
        outputs,
        legacyScoOffCall = false
      )
    } else {
      BluetoothMicPolicy.choose(
        Build.VERSION.SDK_INT,
        capture,
        audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
          .filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
          .map(::endpoint),
        outputs,
        audio.isBluetoothScoAvailableOffCall
      )
    }
  }

  /**
   * Before API P the address is empty, which makes the policy match any Bluetooth output.
   */
  private fun endpoint(device: AudioDeviceInfo) =
    AudioEndpoint(
      device.type,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) device.address.orEmpty() else ""
    )

  @Suppress("DEPRECATION")
  private fun startCommunication(context: Context, audio: AudioManager, type: Int): Boolean {
    val device = audio.availableCommunicationDevices.firstOrNull { it.type == type } ?: return false
    // Keep-alive audio is started before the device request, ahead of the listener.
    startKeepAlive()
    val current = generation
    val listener = AudioManager.OnCommunicationDeviceChangedListener { selected ->
      if (current == generation && selected?.type == type) onRouted()
    }
    audio.addOnCommunicationDeviceChangedListener(context.mainExecutor, listener)
    // Stored before setCommunicationDevice, so a rejected request still gets its listener removed
    // on release.
    communicationListener = listener
    if (!audio.setCommunicationDevice(device)) return false
    communicationRequested = true
    return true
  }

  @Suppress("DEPRECATION")
  private fun startLegacySco(context: Context, audio: AudioManager): Boolean {
    var connecting = false
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent?) {
        // Ignores the sticky state replayed on registration and events reaching a receiver that
        // has been replaced.
        if (scoReceiver !== this || isInitialStickyBroadcast) return
        when (intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
          AudioManager.SCO_AUDIO_STATE_CONNECTING -> connecting = true
          AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
            try { audio.isBluetoothScoOn = true } catch (error: Exception) {}
            onRouted()
          }
          // A disconnect counts as failure only after CONNECTING was seen; settle then releases
          // the caller without marking the route confirmed.
          AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> if (connecting) settle()
          AudioManager.SCO_AUDIO_STATE_ERROR -> settle()
        }
      }
    }
    scoReceiver = receiver
    context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
    // Always reports started; success or failure arrives later through the receiver or the
    // timeout.
    audio.startBluetoothSco()
    legacyScoStarted = true
    return true
  }

  private fun startKeepAlive() {
    // Prefers a looping static track and falls back to a streaming track.
    keepAlive = loopingSilence() ?: startedStream()
  }

  private fun loopingSilence(): AudioTrack? {
    return try {
      val track = buildKeepAliveTrack(AudioTrack.MODE_STATIC, SAMPLE_RATE)
      try {
        // Half a second of mono silence, looped forever
        val frames = SAMPLE_RATE / 2
        if (track.write(ShortArray(frames), 0, frames) != frames) error("Short load")
        if (track.setLoopPoints(0, frames, -1) != AudioTrack.SUCCESS) error("Loop failed")
        track.play()
        track
      } catch (error: Exception) {
        // The track is released if loading, looping or play fails, so no half-built track is kept.
        track.release(); null
      }
    } catch (error: Exception) { null }
  }

  private fun startedStream(): AudioTrack? {
    val minBufferBytes = AudioTrack.getMinBufferSize(
      SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    )
    return try {
      // The buffer is at least 6 400 bytes, that is 16 000 / 5 * 2, or 200 ms of 16-bit mono, or
      // the platform minimum if larger.
      val track = buildKeepAliveTrack(AudioTrack.MODE_STREAM, maxOf(minBufferBytes, SAMPLE_RATE / 5 * 2))
      try { track.play(); track } catch (error: Exception) { track.release(); null }
    } catch (error: Exception) { null }
  }

  private fun buildKeepAliveTrack(mode: Int, bufferBytes: Int): AudioTrack {
    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setTransferMode(mode)
      .setBufferSizeInBytes(bufferBytes)
      .build()
    // Throws after releasing; both callers catch this and return null.
    if (track.state == AudioTrack.STATE_UNINITIALIZED) {
      track.release(); error("Keep-alive track is not initialized")
    }
    return track
  }

  private fun stopKeepAlive() {
    keepAlive?.let {
      // Stop and release are guarded separately, so a failed stop still releases the track.
      try { it.stop() } catch (error: Exception) {}
      try { it.release() } catch (error: Exception) {}
    }
    keepAlive = null
  }

  private fun onRouted() {
    // Ignores confirmations that arrive after release has cleared the owner.
    if (owner == null) return
    routed = true
    settle()
  }

  private fun settle() {
    // Cancels the timeout so the callback cannot run twice via the delayed post.
    waitTimeout?.let(handler::removeCallbacks)
    waitTimeout = null
    val callback = pendingReady ?: return
    pendingReady = null
    callback()
  }

  @Suppress("DEPRECATION")
  private fun releaseCurrent() {
    // Bumped first so listener callbacks during teardown are already stale.
    generation += 1
    waitTimeout?.let(handler::removeCallbacks)
    waitTimeout = null
    val callback = pendingReady
    pendingReady = null
    // Unregistering uses the same context the receiver was registered with.
    val context = routeContext
    val manager = audio
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager != null) {
      (communicationListener as? AudioManager.OnCommunicationDeviceChangedListener)?.let {
        try { manager.removeOnCommunicationDeviceChangedListener(it) } catch (error: Exception) {}
      }
      if (communicationRequested) {
        try { manager.clearCommunicationDevice() } catch (error: Exception) {}
      }
    }
    communicationListener = null
    communicationRequested = false
    scoReceiver?.let {
      if (context != null) {
        try { context.unregisterReceiver(it) } catch (error: Exception) {}
      }
    }
    scoReceiver = null
    if (legacyScoStarted && manager != null) {
      try { manager.isBluetoothScoOn = false } catch (error: Exception) {}
      try { manager.stopBluetoothSco() } catch (error: Exception) {}
    }
    legacyScoStarted = false
    stopKeepAlive()
    routeContext = null
    audio = null
    owner = null
    route = HeadsetMicRoute.NONE
    routed = false
    // Invoked last, after all state is reset, so the callback can safely call acquire again.
    callback?.invoke()
  }

  companion object {
    const val ROUTE_WAIT_MS = 3_000L
    private const val SAMPLE_RATE = 16_000
  }
}
