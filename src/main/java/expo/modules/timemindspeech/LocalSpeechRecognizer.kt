/*
 * Keeps at most one sherpa-onnx OfflineRecognizer loaded, keyed by the model spec's string form,
 * and guards it with one lock. warmUp and recognize both go through acquireLocked, which rebuilds
 * the recognizer when the key changes. recognize chunks the audio and decodes each chunk in its
 * own stream. releaseIfIdle frees the model after 90 s without use. isSupported checks once
 * whether the native library can load and caches the answer.
 */
package expo.modules.timemindspeech

import android.os.Build
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.util.Locale

internal object LocalSpeechRecognizer {
    private const val IDLE_RELEASE_MS = 90_000L

    private val lock = Any()
    private var cached: OfflineRecognizer? = null
    /**
     * Because the key is spec.toString(), specs that print the same share one recognizer.
     */
    private var cachedKey: String? = null
    private var lastUsedAt = 0L
    /**
     * Null until isSupported first runs, then holds the cached answer; it is volatile, not locked,
     * so concurrent first calls may each try the load.
     */
    @Volatile private var libraryState: Boolean? = null

    /**
     * 主 ABI 为 x86、但 native library 目录是 arm / arm64 时，视为运行在 x86 主机上的 ARM 进程。
     */
    internal fun isArmProcessOnX86Host(nativeLibraryDir: String?, primaryAbi: String?): Boolean {
        // Example: primary ABI "x86_64" with directory ".../lib/arm64/" trims to "arm64" and
        // returns true.
        val abi = primaryAbi?.lowercase(Locale.ROOT) ?: ""
        if (!abi.startsWith("x86")) return false
        val libDirName = nativeLibraryDir
            ?.trimEnd('/', '\\')
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.lowercase(Locale.ROOT) ?: ""
        return libDirName == "arm" || libDirName == "arm64"
    }

    /**
     * 在 x86 主机上的 ARM 进程直接判定为不支持，不加载 native library；
     * 否则尝试加载 sherpa-onnx-jni。结果会被缓存。
     */
    fun isSupported(nativeLibraryDir: String? = null): Boolean {
        libraryState?.let { return it }
        if (isArmProcessOnX86Host(
                nativeLibraryDir = nativeLibraryDir,
                primaryAbi = Build.SUPPORTED_ABIS.firstOrNull(),
            )
        ) {
            libraryState = false
            return false
        }
        val loaded = try {
            System.loadLibrary("sherpa-onnx-jni")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        } catch (_: SecurityException) {
            false
        }
        // A failed load is cached too, so it is not retried for the life of the process.
        libraryState = loaded
        return loaded
    }

    fun warmUp(spec: LocalModelSpec): Boolean = synchronized(lock) {
        // This is computed before acquireLocked changes cached and cachedKey; the result is true
        // when a new recognizer had to be built.
        val changed = cached == null || cachedKey != spec.toString()
        acquireLocked(spec)
        lastUsedAt = System.currentTimeMillis()
        changed
    }

    fun recognize(spec: LocalModelSpec, samples: FloatArray, sampleRate: Int): String = synchronized(lock) {
        val recognizer = acquireLocked(spec)
        val chunks = LocalAudioChunker.planChunks(samples, sampleRate)
        var combined = ""
        for (range in chunks) {
            // Silent ranges are skipped only when there are several chunks; a single chunk is
            // always decoded.
            if (chunks.size > 1 && LocalAudioChunker.isSilent(samples, range)) continue
            // When one chunk covers the whole array, the original array is passed without copying.
            val chunkSamples = if (
                chunks.size == 1 &&
                range.first == 0 &&
                range.last == samples.lastIndex
            ) {
                samples
            } else {
                samples.copyOfRange(range.first, range.last + 1)
            }
            val stream = recognizer.createStream()
            try {
                stream.acceptWaveform(chunkSamples, sampleRate)
                recognizer.decode(stream)
                combined = LocalAudioChunker.joinTranscripts(combined, recognizer.getResult(stream).text)
            } finally {
                // The stream is released even when decoding throws.
                stream.release()
            }
        }
        lastUsedAt = System.currentTimeMillis()
        combined
    }

    fun releaseIfIdle(now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        // The return value tells whether a recognizer is still loaded after the check.
        if (cached != null && now - lastUsedAt >= IDLE_RELEASE_MS) releaseLocked()
        cached != null
    }

    fun release() = synchronized(lock) { releaseLocked() }

    private fun acquireLocked(spec: LocalModelSpec): OfflineRecognizer {
        val key = spec.toString()
        cached?.takeIf { cachedKey == key }?.let { return it }
        // The previous recognizer is released before the new one is built, so two models are never
        // held at once.
        releaseLocked()
        val next = OfflineRecognizer(null, spec.toConfig())
        cached = next
        cachedKey = key
        return next
    }

    private fun releaseLocked() {
        try {
            // Errors from release are swallowed so the fields below are still cleared.
            cached?.release()
        } catch (_: Exception) {
        }
        cached = null
        cachedKey = null
    }
}
