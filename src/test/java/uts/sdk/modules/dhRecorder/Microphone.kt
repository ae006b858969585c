/*
 * Feeds Robolectric's AudioRecord shadow: install registers this object as the source for every
 * AudioRecord and copies that record's sample rate and channel count, then each read fills the
 * buffer with tone samples and sleeps as long as real audio of that length would take.
 */
package uts.sdk.modules.dhRecorder

import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Robolectric's microphone for the tests and the example: a 440 Hz tone of amplitude 8000, paced
 * like a real microphone. readResult, when set, is what every read returns instead (0: no data,
 * negative: a failing read).
 */
object Microphone : ShadowAudioRecord.AudioRecordSource {
    @Volatile var readResult: Int? = null
    @Volatile var reads = 0
    @Volatile private var sampleRate = 16000
    @Volatile private var channels = 1
    private var sampleIndex = 0L

    fun install() {
        readResult = null
        reads = 0
        ShadowAudioRecord.setSourceProvider { record ->
            sampleRate = record.sampleRate
            channels = record.channelCount
            this
        }
    }

    override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
        reads++
        val fixed = readResult
        if (fixed != null) {
            Thread.sleep(10)
            return fixed
        }
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val samples = sizeInBytes / 2
        for (i in 0 until samples) {
            // Dividing by channels gives both samples of a stereo frame the same time, e.g. index
            // 3 in stereo is t = 1/16000 s at 16 kHz.
            val t = (sampleIndex++ / channels).toDouble() / sampleRate
            buffer.putShort((8000 * sin(2 * PI * 440 * t)).toInt().toShort())
        }
        // 640 mono samples at 16 kHz sleep 40 ms.
        Thread.sleep(samples * 1000L / (sampleRate * channels))
        return samples * 2
    }
}
