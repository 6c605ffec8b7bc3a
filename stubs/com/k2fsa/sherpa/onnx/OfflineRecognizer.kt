// Stand-in for sherpa-onnx's OfflineRecognizer, OfflineStream and OfflineRecognizerResult (the
// members the app's LocalSpeechRecognizer calls). It recognizes no speech: a stream keeps the
// samples it accepts, and decoding it gives the text "<samples> samples", so what the app cut,
// skipped and joined can be read from the result. Using a released stream or recognizer throws.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class OfflineRecognizerResult(val text: String)

class OfflineStream {
  internal var samples = 0
  internal var decoded: String? = null
  internal var released = false

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    check(!released) { "stream released" }
    require(sampleRate > 0) { "sample rate $sampleRate" }
    this.samples += samples.size
  }

  fun release() {
    released = true
  }
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
  private var released = false

  fun createStream(): OfflineStream {
    check(!released) { "recognizer released" }
    return OfflineStream()
  }

  fun decode(stream: OfflineStream) {
    check(!released && !stream.released) { "released" }
    stream.decoded = if (stream.samples == 0) "" else "${stream.samples} samples"
  }

  fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.decoded.orEmpty())

  fun release() {
    released = true
  }
}
