// Stand-in for the TV's audio output (tests and the start): Robolectric's AudioTrack takes any amount of
// PCM at once and counts all of it as played, so a player would race through a film. The TV's output
// plays PCM at its sample rate on the device's clock, from a buffer of the track's size, as a real
// one does; other encodings (passthrough) are left as Robolectric has them.
package stubs.tv

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

@Implements(AudioTrack::class)
class ShadowTvAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    private var writtenFrames = 0L
    /** Frames played up to [playingSince] (uptime ms), which is -1 while paused or stopped. */
    private var playedFrames = 0L
    private var playingSince = -1L

    private val paced: Boolean
        get() = track.format.encoding in PCM

    private fun frameSize() = track.format.frameSizeInBytes.coerceAtLeast(1)

    private fun played(): Long {
        val running = if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.format.sampleRate / 1000
        return minOf(writtenFrames, playedFrames + running)
    }

    /** How many of [size] bytes the buffer takes now: whole frames, up to what is free. */
    private fun accept(size: Int): Int {
        val capacity = maxOf(native_get_buffer_size_frames().toLong(), track.format.sampleRate / 4L)
        val free = (capacity - (writtenFrames - played())).coerceAtLeast(0) * frameSize()
        return minOf(size.toLong(), free).toInt() / frameSize() * frameSize()
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        if (!paced) return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking)
        val n = accept(sizeInBytes)
        if (n == 0) return 0
        return super.native_write_byte(audioData, offsetInBytes, n, format, isBlocking).also { if (it > 0) writtenFrames += it / frameSize() }
    }

    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        if (!paced) return super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, blocking)
        val n = accept(sizeInBytes)
        if (n == 0) return 0
        return super.native_write_native_bytes(audioData, positionInBytes, n, format, blocking).also { if (it > 0) writtenFrames += it / frameSize() }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = if (paced) played().toInt() else super.getPlaybackHeadPosition()

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedFrames = played()
        playingSince = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        writtenFrames = 0
        playedFrames = 0
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }

    private companion object {
        val PCM = setOf(AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT,
            AudioFormat.ENCODING_PCM_24BIT_PACKED, AudioFormat.ENCODING_PCM_32BIT)
    }
}
