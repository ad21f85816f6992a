/*
 * Turns player analytics callbacks into diagnostic text, kept in the engine's shared stats flow
 * and in log lines. Most callbacks build a string from the event data and replace one field of the
 * engine's _stats through copy() inside update, which leaves the other fields as they were. The
 * underrun and rebuffer counters are fields on the engine; they are raised here, and their values
 * are written into the stats extras map under fixed keys. Rebuffer counting needs
 * engine.startedAtMs on the same clock as eventTime.realtimeMs.
 */
package ru.elnoto.sleepyowl.playback.exo

import android.media.AudioFormat
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.EngineStats

/**
 * Records decoder, format and audio output diagnostics into the engine stats and the log.
 * Does not change rendering decisions.
 */
@OptIn(markerClass = [UnstableApi::class])
class ExoEngineAnalyticsListener(
    private val engine: ExoEngine
) : AnalyticsListener {
    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        // update runs the lambda again if another writer changed the stats in the meantime, so
        // only audioFormat is replaced, for example with "audio/mp4a-latm 2ch 48000Hz".
        engine._stats.update {
            it.copy(
                audioFormat = "${format.sampleMimeType} ${format.channelCount}ch ${format.sampleRate}Hz"
            )
        }
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Only the decoder name is stored; the timestamp and duration parameters are not used.
        engine._stats.update { it.copy(audioDecoder = decoderName) }
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        engine._stats.update { it.copy(videoDecoder = decoderName) }
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        Log.i("Exo video format: %s", ExoEngine.describeVideo(format))
        // The same description is written to the log and to the stats.
        engine._stats.update { it.copy(videoFormat = ExoEngine.describeVideo(format)) }
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        Log.w(error, "Exo audio sink error")
    }

    /**
     * Records the output mode (decoded PCM or passthrough), encoding, sample rate
     * and tunneling of the created audio track.
     */
    override fun onAudioTrackInitialized(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig,
    ) {
        // Only 16-bit and float PCM count as decoded output; every other encoding is labeled
        // passthrough, including any other PCM width.
        val output = when (audioTrackConfig.encoding) {
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_FLOAT -> "PCM (декодировано)"

            else -> "passthrough"
        }
        // An encoding that is not listed is shown as "enc#" followed by its integer constant.
        val codec = when (audioTrackConfig.encoding) {
            AudioFormat.ENCODING_AC3 -> "AC3"
            AudioFormat.ENCODING_E_AC3 -> "E-AC3"
            AudioFormat.ENCODING_E_AC3_JOC -> "E-AC3 JOC"
            AudioFormat.ENCODING_DTS -> "DTS"
            AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
            AudioFormat.ENCODING_DOLBY_TRUEHD -> "TrueHD"
            AudioFormat.ENCODING_DOLBY_MAT -> "Dolby MAT"
            AudioFormat.ENCODING_AC4 -> "AC4"
            AudioFormat.ENCODING_PCM_16BIT -> "PCM 16"
            AudioFormat.ENCODING_PCM_FLOAT -> "PCM float"
            else -> "enc#${audioTrackConfig.encoding}"
        }
        // The leading space lets the suffix join the other parts, giving text such as "passthrough
        // E-AC3 48000Hz tunneled".
        val flags = if (audioTrackConfig.tunneling) " tunneled" else ""
        engine._stats.update {
            it.copy(
                audioOutput = "$output $codec ${audioTrackConfig.sampleRate}Hz$flags"
            )
        }
    }

    /**
     * Counts audio underruns and shows the count in the stats extras.
     */
    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        // The counter is a field on the engine, so its value is kept from one callback to the
        // next.
        engine.audioUnderruns++
        Log.w("Exo audio underrun #%d (%d ms since last feed)", engine.audioUnderruns, elapsedSinceLastFeedMs)
        // Adding a pair to the map replaces any entry with the same key, so the extras hold one
        // entry with the latest count.
        engine._stats.update {
            it.copy(
                extra = it.extra + (
                    "срывы звука" to engine.audioUnderruns.toString()
                )
            )
        }
    }

    /**
     * Counts rebuffering events and shows the count in the stats extras.
     * Buffering within the first 3 s after start is not counted.
     */
    override fun onPlaybackStateChanged(
        eventTime: AnalyticsListener.EventTime,
        state: Int
    ) {
        // Only a change into the buffering state is counted; ready, idle and ended are ignored.
        if (state != Player.STATE_BUFFERING) return
        val now = eventTime.realtimeMs
        val startMs = engine.startedAtMs
        // With startedAtMs 10000, buffering at 12500 gives 2500 < 3000 and is skipped, while
        // buffering at 13000 is counted.
        if (now - startMs < 3_000L) return
        engine.rebuffers++
        Log.w("Exo rebuffering #%d at %d ms", engine.rebuffers, eventTime.currentPlaybackPositionMs)
        engine._stats.update {
            it.copy(
                extra = it.extra + (
                    "буферизаций" to engine.rebuffers.toString()
                )
            )
        }
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // Потери кадров на паузе или не на обычной скорости помечаем отдельно.
        val ignore = if (!engine.player.isPlaying || engine.player.playbackParameters.speed != 1f) " [IGNORE]" else ""
        // The [IGNORE] marker is added to the log line only.
        Log.w("Exo dropped video frames: count=%d, elapsed=%dms%s", droppedFrames, elapsedMs, ignore)
        // The stored total grows by every reported batch, including frames dropped while paused or
        // at another speed.
        engine._stats.update { it.copy(droppedFrames = it.droppedFrames + droppedFrames) }
    }

    /** Logs the bandwidth estimate. */
    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // A bitrateEstimate of 12_500_000 logs as 12.5 Mbit/s; 3_145_728 bytes log as 3072 KB,
        // because integer division drops the remainder.
        Log.d(
            "Exo bandwidth: %.1f Mbit/s (%d KB in %d ms)",
            bitrateEstimate / 1_000_000.0,
            totalBytesLoaded / 1024,
            totalLoadTimeMs
        )
    }
}
