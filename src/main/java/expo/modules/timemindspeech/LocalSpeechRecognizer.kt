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
import java.io.File
import java.security.MessageDigest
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

/*
 * Converts raw PCM16 bytes to floats, reads 16 kHz mono PCM16 WAV files into samples, and hashes
 * files with SHA-256. readWav16kMono walks the RIFF chunks, records the fmt fields and converts
 * the data chunk through pcm16ToFloat.
 */

/**
 * Samples are little-endian signed 16-bit values divided by 32768, giving floats in [-1, 1). Bytes
 * 0x00,0x80 give -1.0, and an odd trailing byte is dropped.
 */
internal fun pcm16ToFloat(pcm: ByteArray, byteCount: Int = pcm.size): FloatArray {
    require(byteCount in 0..pcm.size) { "PCM byte count is outside the buffer" }
    val samples = FloatArray(byteCount / 2)
    var index = 0
    var output = 0
    while (index + 1 < byteCount) {
        val value = (pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)
        samples[output++] = value.toShort() / 32768.0f
        index += 2
    }
    return samples
}

/**
 * 读取 16 kHz 单声道 PCM16 WAV；格式不符或文件损坏时返回 null。
 */
internal fun readWav16kMono(file: File): FloatArray? {
    // A file must hold at least the 44-byte header; lengths at or above the cap are rejected
    // before reading.
    if (!file.isFile || file.length() < 44L || file.length() >= 2_017_537L) return null
    val bytes = file.readBytes()
    if (bytes.size < 44) return null
    fun ascii(offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)
    fun le32(offset: Int) =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)
    fun le16(offset: Int) =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)
    // The RIFF size field, read as unsigned, must equal the file length minus 8.
    if (ascii(0) != "RIFF" || ascii(8) != "WAVE" || le32(4).toLong() and 0xffff_ffffL != bytes.size.toLong() - 8) return null

    var offset = 12
    var audioFormat = -1
    var channels = -1
    var sampleRate = -1
    var bits = -1
    while (offset + 8 <= bytes.size) {
        val chunkId = ascii(offset)
        val chunkSize = le32(offset + 4)
        // Every chunk must fit inside the bytes that remain after its 8-byte header.
        if (chunkSize < 0 || chunkSize.toLong() > bytes.size.toLong() - (offset + 8L)) return null
        when (chunkId) {
            "fmt " -> {
                if (chunkSize < 16) return null
                audioFormat = le16(offset + 8)
                channels = le16(offset + 10)
                sampleRate = le32(offset + 12)
                bits = le16(offset + 22)
            }
            "data" -> {
                // The data chunk must follow fmt; if it comes first, the fields are still -1 and
                // the result is null.
                return if (audioFormat == 1 && channels == 1 && sampleRate == 16_000 && bits == 16 && chunkSize.rem(2) == 0) {
                    pcm16ToFloat(bytes.copyOfRange(offset + 8, offset + 8 + chunkSize))
                } else {
                    null
                }
            }
        }
        // RIFF pads odd-sized chunks with one byte, so the offset skips that byte.
        offset += 8 + chunkSize + (chunkSize and 1)
        if (offset > bytes.size) return null
    }
    return null
}

internal fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
