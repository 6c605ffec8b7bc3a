/*
 * Describes a local speech-recognition model as a directory plus options and turns it into a
 * sherpa-onnx OfflineRecognizerConfig. fromOptions builds a spec from a loosely typed options map,
 * cleaning up the path, language and thread count. validate checks the files on disk and returns
 * an error code, or null when the model is usable. toConfig maps the model type to one of four
 * model configs. Call validate before toConfig, because toConfig does not check any files and
 * throws on an unknown type.
 */
package expo.modules.timemindspeech

import com.k2fsa.sherpa.onnx.OfflineFunAsrNanoModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineWenetCtcModelConfig
import java.io.File
import java.net.URI

data class LocalModelSpec(
    val modelType: String,
    val modelDir: File,
    val language: String,
    val numThreads: Int,
    val useInverseTextNormalization: Boolean) {
  /**
   * These paths are recomputed from modelDir on each access; they may not exist until validate
   * confirms them.
   */
  val modelFile: File get() = File(modelDir, MODEL_FILE)
  val tokensFile: File get() = File(modelDir, TOKENS_FILE)
  val encoderAdaptorFile: File get() = File(modelDir, NANO_ENCODER_FILE)
  val llmFile: File get() = File(modelDir, NANO_LLM_FILE)
  val embeddingFile: File get() = File(modelDir, NANO_EMBEDDING_FILE)
  val tokenizerDir: File get() = File(modelDir, NANO_TOKENIZER_DIR)

  /**
   * Returns the first failed check as a code. funasr_nano needs three onnx files plus
   * tokenizer.json inside the tokenizer directory, with no size checks. Every other type needs a
   * non-empty model file and tokens file.
   */
  fun validate(): String? {
    if (modelType !in SUPPORTED_MODEL_TYPES) {
      return "unsupported_model_type"
    }
    if (!modelDir.isDirectory) {
      return "model_missing"
    }
    if (modelType == "funasr_nano") {
      if (!encoderAdaptorFile.isFile ||
          !llmFile.isFile ||
          !embeddingFile.isFile) {
        return "model_missing"
      }
      if (!File(tokenizerDir, "tokenizer.json").isFile) {
        return "tokens_missing"
      }
      return null
    }
    // length() returns 0 for a missing file as well, so this also rejects zero-byte files.
    if (!modelFile.isFile || modelFile.length() <= 0) {
      return "model_missing"
    }
    if (!tokensFile.isFile || tokensFile.length() <= 0) {
      return "tokens_missing"
    }
    return null
  }

  fun toConfig(): OfflineRecognizerConfig {
    val model =
        when (modelType) {
          "sense_voice" ->
              OfflineModelConfig(
                  senseVoice =
                      OfflineSenseVoiceModelConfig(
                          model = modelFile.absolutePath,
                          language = if (language == "auto") "" else language,
                          useInverseTextNormalization = useInverseTextNormalization),
                  tokens = tokensFile.absolutePath,
                  numThreads = numThreads,
                  modelType = "sense_voice")
          "paraformer" ->
              OfflineModelConfig(
                  paraformer =
                      OfflineParaformerModelConfig(model = modelFile.absolutePath),
                  tokens = tokensFile.absolutePath,
                  numThreads = numThreads,
                  modelType = "paraformer")
          "wenet_ctc" ->
              OfflineModelConfig(
                  wenetCtc = OfflineWenetCtcModelConfig(model = modelFile.absolutePath),
                  tokens = tokensFile.absolutePath,
                  numThreads = numThreads,
                  modelType = "wenet_ctc")
          "funasr_nano" ->
              OfflineModelConfig(
                  funasrNano =
                      OfflineFunAsrNanoModelConfig(
                          encoderAdaptor = encoderAdaptorFile.absolutePath,
                          llm = llmFile.absolutePath,
                          embedding = embeddingFile.absolutePath,
                          tokenizer = tokenizerDir.absolutePath,
                          useInverseTextNormalization = useInverseTextNormalization),
                  numThreads = numThreads)
          else -> throw IllegalArgumentException("Unsupported model type $modelType")
        }

    // All four model types use greedy_search decoding.
    return OfflineRecognizerConfig(
        modelConfig = model,
        decodingMethod = "greedy_search")
  }

  companion object {
    const val MODEL_FILE = "model.int8.onnx"
    const val TOKENS_FILE = "tokens.txt"
    const val NANO_ENCODER_FILE = "encoder_adaptor.int8.onnx"
    const val NANO_LLM_FILE = "llm.int8.onnx"
    const val NANO_EMBEDDING_FILE = "embedding.int8.onnx"
    const val NANO_TOKENIZER_DIR = "Qwen3-0.6B"

    val SUPPORTED_MODEL_TYPES =
        setOf("sense_voice", "paraformer", "wenet_ctc", "funasr_nano")

    private val LANGUAGES = setOf("auto", "zh", "yue", "en", "ja", "ko")

    /**
     * Missing or non-string values become empty strings, so an absent modelType is only rejected
     * later by validate. For language, "EN " becomes "en", while "fr" falls back to "auto". For
     * threads, a missing, zero or negative value uses defaultThreads, and 8 is clamped to 4. A
     * useItn value that is not a Boolean counts as false.
     */
    fun fromOptions(options: Map<String, Any?>): LocalModelSpec {
      val dirPath =
          (options["modelDir"] as? String)?.trim().orEmpty().let { value ->
            if (value.startsWith("file://")) {
              fileUriPath(value)
            } else {
              value
            }
          }
      val requestedLanguage =
          (options["language"] as? String)?.trim()?.lowercase().orEmpty()
      val language =
          if (requestedLanguage in LANGUAGES) requestedLanguage else "auto"
      val requestedThreads = (options["numThreads"] as? Number)?.toInt() ?: 0
      val threads =
          if (requestedThreads <= 0) defaultThreads()
          else requestedThreads.coerceIn(1, 4)
      return LocalModelSpec(
          modelType = (options["modelType"] as? String)?.trim().orEmpty(),
          modelDir = File(dirPath),
          language = language,
          numThreads = threads,
          useInverseTextNormalization = options["useItn"] as? Boolean ?: false)
    }

    /**
     * Half the cores, clamped to 2..4. For example, 2 cores gives 1, raised to 2; 12 cores gives
     * 6, lowered to 4.
     */
    fun defaultThreads(): Int {
      return (Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 4)
    }

    /**
     * The first matching branch wins, so zh-hk and zh-mo must be tested before the general zh
     * prefix. For example, "zh_HK" normalizes to "zh-hk" and maps to "yue", and "zh-TW" maps to
     * "zh".
     */
    fun languageForLocale(locale: String): String {
      val normalized = locale.trim().replace('_', '-').lowercase()
      return when {
        normalized == "zh-hk" || normalized == "zh-mo" || normalized.startsWith("yue") -> "yue"
        normalized.startsWith("zh") || normalized.startsWith("cmn") -> "zh"
        normalized.startsWith("en") -> "en"
        normalized.startsWith("ja") -> "ja"
        normalized.startsWith("ko") -> "ko"
        else -> "auto"
      }
    }

    fun fileUriPath(uri: String): String {
      return try {
        URI(uri).path ?: uri.removePrefix("file://")
      } catch (_: Exception) {
        uri.removePrefix("file://")
      }
    }
  }
}
