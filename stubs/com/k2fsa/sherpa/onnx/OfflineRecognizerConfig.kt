// Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx): the recognizer configs, with the
// members and parameter names the app's LocalModelSpec passes. The real ones configure a native
// onnxruntime engine; these only hold the values.
package com.k2fsa.sherpa.onnx

class OfflineSenseVoiceModelConfig(
  val model: String = "",
  val language: String = "",
  val useInverseTextNormalization: Boolean = true
)

class OfflineParaformerModelConfig(val model: String = "")

class OfflineWenetCtcModelConfig(val model: String = "")

class OfflineFunAsrNanoModelConfig(
  val encoderAdaptor: String = "",
  val llm: String = "",
  val embedding: String = "",
  val tokenizer: String = "",
  val useInverseTextNormalization: Boolean = true
)

class OfflineModelConfig(
  val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
  val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
  val wenetCtc: OfflineWenetCtcModelConfig = OfflineWenetCtcModelConfig(),
  val funasrNano: OfflineFunAsrNanoModelConfig = OfflineFunAsrNanoModelConfig(),
  val tokens: String = "",
  val numThreads: Int = 1,
  val modelType: String = ""
)

class OfflineRecognizerConfig(
  val modelConfig: OfflineModelConfig,
  val decodingMethod: String = "greedy_search"
)
