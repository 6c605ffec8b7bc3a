/*
 * Converts raw PCM16 bytes to floats, reads 16 kHz mono PCM16 WAV files into samples, and hashes
 * files with SHA-256. readWav16kMono walks the RIFF chunks, records the fmt fields and converts
 * the data chunk through pcm16ToFloat.
 */
@file:JvmName("LocalSpeechRecognizerKt")

package expo.modules.timemindspeech

import java.io.File
import java.security.MessageDigest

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
