/*
 * Splits long mono float audio into sample ranges for offline recognition, tells silent ranges
 * apart, and joins per-range transcripts. planChunks first computes RMS over 50 ms bins, then
 * walks forward from sample 0. Each cut falls between the minimum and maximum chunk length, and
 * never leaves a tail shorter than MIN_TAIL_SEC unless the minimum forces it. Within that window,
 * bestSplitSample picks the quietest stretch, preferring points near the 20 s target. Callers use
 * isSilent to skip empty chunks and joinTranscripts to concatenate their results.
 */
package expo.modules.timemindspeech

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object LocalAudioChunker {
    /**
     * Durations are in seconds and become sample counts by multiplying by sampleRate and rounding.
     */
    const val TARGET_CHUNK_SEC = 20.0
    const val MIN_CHUNK_SEC = 14.0
    const val MAX_CHUNK_SEC = 25.0
    const val MIN_TAIL_SEC = 4.0
    const val VALLEY_WINDOW_BINS = 4
    const val BIN_DURATION_SEC = 0.05
    const val SILENCE_RMS_THRESHOLD = 0.0005f

    fun planChunks(samples: FloatArray, sampleRate: Int): List<IntRange> {
        if (samples.isEmpty() || sampleRate <= 0) return emptyList()
        val maxSamples = (MAX_CHUNK_SEC * sampleRate).roundToInt()
        // At 16 kHz, audio of up to 400000 samples (25 s) is returned as a single chunk.
        if (samples.size <= maxSamples) return listOf(samples.indices)

        // At 16 kHz a bin holds 800 samples; the floor of 1 keeps bins non-empty at very low
        // sample rates.
        val binSamples = maxOf(1, (BIN_DURATION_SEC * sampleRate).roundToInt())
        val binRms = computeBinRms(samples, binSamples)
        val minSamples = (MIN_CHUNK_SEC * sampleRate).roundToInt()
        val targetSamples = (TARGET_CHUNK_SEC * sampleRate).roundToInt()
        val minTailSamples = (MIN_TAIL_SEC * sampleRate).roundToInt()
        val chunks = mutableListOf<IntRange>()
        var startSample = 0

        while (startSample < samples.size) {
            val remaining = samples.size - startSample
            if (remaining <= maxSamples) {
                chunks.add(startSample until samples.size)
                break
            }

            // Example at 16 kHz with 432000 samples left from 0: the max end is 400000 and the
            // tail limit is 432000-64000=368000. That exceeds the 224000 minimum, so the cut is
            // capped at 368000, leaving a 4 s tail.
            val uncappedEnd = minOf(
                startSample + maxSamples,
                maxOf(startSample + minSamples, samples.size - minTailSamples),
            )
            // Clamping keeps minimumEnd no greater than uncappedEnd, so the search window is never
            // inverted.
            val minimumEnd = minOf(startSample + minSamples, uncappedEnd)
            // The 20 s target is clamped into the window; in the example above this gives 320000.
            val preferredEnd = minOf(
                maxOf(startSample + targetSamples, minimumEnd),
                uncappedEnd,
            )
            val splitSample = bestSplitSample(
                minimumEnd,
                uncappedEnd,
                preferredEnd,
                binSamples,
                binRms,
            )
            // Each chunk advances by at least one sample and never past the end, so the loop
            // always terminates.
            val endSample = maxOf(startSample + 1, minOf(splitSample, samples.size))
            chunks.add(startSample until endSample)
            startSample = endSample
        }

        return chunks
    }

    /**
     * RMS is measured over fixed 800-sample blocks, whatever the sample rate. The range counts as
     * speech as soon as any block reaches the threshold.
     */
    fun isSilent(samples: FloatArray, range: IntRange): Boolean {
        if (range.isEmpty()) return true
        var peakRms = 0.0
        var sum = 0.0
        var count = 0
        for (index in range) {
            val sample = samples[index].toDouble()
            sum += sample * sample
            count += 1
            if (count == 800) {
                val rms = sqrt(sum / count)
                if (rms > peakRms) peakRms = rms
                if (peakRms >= SILENCE_RMS_THRESHOLD) return false
                sum = 0.0
                count = 0
            }
        }
        // The trailing partial block is checked too; an empty range, or one whose blocks all stay
        // below the threshold, is silent.
        if (count > 0 && sqrt(sum / count) >= SILENCE_RMS_THRESHOLD) return false
        return true
    }

    fun joinTranscripts(first: String, second: String): String {
        val left = first.trim()
        val right = second.trim()
        if (left.isEmpty()) return right
        if (right.isEmpty()) return left
        // For example, "hello" and "world" join as "hello world", while "hello" and ", ok" join as
        // "hello, ok" because ',' is not a letter or digit.
        val needsSpace = !left.last().isWhitespace() &&
            !right.first().isWhitespace() &&
            !isNoSpaceScript(left.last()) &&
            !isNoSpaceScript(right.first()) &&
            right.first().isLetterOrDigit()
        return if (needsSpace) "$left $right" else left + right
    }

    private fun computeBinRms(samples: FloatArray, binSamples: Int): FloatArray {
        // Ceiling division adds a final partial bin, whose RMS is divided by its real length.
        val bins = FloatArray((samples.size + binSamples - 1) / binSamples)
        var binIndex = 0
        var start = 0
        while (start < samples.size) {
            val end = minOf(samples.size, start + binSamples)
            var sum = 0.0
            for (index in start until end) {
                val sample = samples[index].toDouble()
                sum += sample * sample
            }
            bins[binIndex] = sqrt(sum / (end - start)).toFloat()
            binIndex += 1
            start = end
        }
        return bins
    }

    private fun bestSplitSample(
        lowerSample: Int,
        upperSample: Int,
        preferredSample: Int,
        binSamples: Int,
        binRms: FloatArray,
    ): Int {
        if (binRms.isEmpty() || upperSample <= lowerSample) return preferredSample
        // Sample positions map to bins by floor division and are clamped to valid bin indexes.
        val lowerBin = (lowerSample / binSamples).coerceIn(0, binRms.lastIndex)
        val upperBin = (upperSample / binSamples).coerceIn(lowerBin, binRms.lastIndex)
        val preferredBin = (preferredSample / binSamples).coerceIn(lowerBin, upperBin)
        var bestBin = preferredBin
        var bestScore = Float.MAX_VALUE
        var bestDistance = Int.MAX_VALUE
        // Each candidate's score is the mean RMS of bins center-2 through center+1, cut off at the
        // array edges.
        for (center in lowerBin..upperBin) {
            val neighborhoodStart = maxOf(0, center - VALLEY_WINDOW_BINS / 2)
            val neighborhoodEnd = minOf(binRms.lastIndex, center + VALLEY_WINDOW_BINS / 2 - 1)
            var sum = 0.0f
            var count = 0
            for (index in neighborhoodStart..neighborhoodEnd) {
                sum += binRms[index]
                count += 1
            }
            val score = if (count > 0) sum / count else 0.0f
            val distance = abs(center - preferredBin)
            // A new bin wins only if it is quieter by more than 1e-5; near-ties go to the bin
            // closer to preferredBin, so in uniform audio the cut stays at the preferred point.
            if (
                score + 1.0e-5f < bestScore ||
                (abs(score - bestScore) <= 1.0e-5f && distance < bestDistance)
            ) {
                bestScore = score
                bestDistance = distance
                bestBin = center
            }
        }
        // Floor division can put a bin's start before lowerSample, so the result is clamped back
        // into the window.
        return (bestBin * binSamples).coerceIn(lowerSample, upperSample)
    }

    /**
     * These ranges are the Unicode blocks for Thai, Lao, Myanmar, Khmer, CJK and full-width forms,
     * where text is joined without spaces.
     */
    private fun isNoSpaceScript(ch: Char): Boolean =
        ch.code in 0x0E00..0x0EFF ||
            ch.code in 0x1000..0x109F ||
            ch.code in 0x1780..0x17FF ||
            ch.code in 0x2E80..0x9FFF ||
            ch.code in 0xF900..0xFAFF ||
            ch.code in 0xFF00..0xFFEF
}
