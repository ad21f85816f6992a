/*
 * Adapts one stored target object to many callback interfaces: each interface method casts target
 * to the type it needs and forwards to it or computes from it. A classId byte picks the branch in
 * invoke, which sends player and analytics events to listeners, and in consume, which picks an
 * AacUtil routine. The other methods ignore classId and use only target: building image track
 * infos, creating data sources and Matroska extractors, looking up decoders, handling VLC player
 * events, filtering MP4 tracks and converting FLAC times to sample positions. If target does not
 * match the interface being called, the cast throws ClassCastException, so each instance works
 * only through the methods that match what it was built with.
 */
package androidx.media3.exoplayer

import android.os.SystemClock

import androidx.compose.ui.graphics.AndroidPathEffect
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil.DecoderQueryException
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.AacUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.SeiReader

import com.google.common.base.Function
import com.google.common.collect.ImmutableList

import java.io.IOException

import org.jellyfin.sdk.model.api.PlayMethod
import org.videolan.libvlc.MediaPlayer

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.EngineError
import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.exo.ExoEngine
import ru.elnoto.sleepyowl.playback.vlc.VlcEngine

class ExoPlayerImplInternalListener(
    val target: Any,
    val classId: Byte
) : ListenerSet.Event<Any>, DataSource.Factory,
    DefaultTrackSelector.TrackInfo.Factory<DefaultTrackSelector.ImageTrackInfo>,
    BinarySearchSeeker.SeekTimestampConverter, ExtractorsFactory, Function<Any?, Any?>,
    Consumer<Any>, ReorderingBufferQueue.OutputConsumer, MediaCodecSelector, MediaPlayer.EventListener {

    /**
     * Keeps only mediaLoadData and fixes classId at 9, which falls to the else branch of invoke
     * and calls onLoadError; the other arguments are not stored.
     */
    constructor(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) : this(mediaLoadData, 9)

    /**
     * eventTime is not stored; target and classId pass through unchanged.
     */
    constructor(eventTime: AnalyticsListener.EventTime, target: Any, classId: Byte) : this(target, classId)

    /**
     * value is not stored; classId is fixed at 8.
     */
    constructor(eventTime: AnalyticsListener.EventTime, target: Any, value: Long) : this(target, 8)

    /**
     * Appends each parsed CuesWithTiming to the list builder held in target, so a caller can
     * gather cues as they arrive and build the list afterwards.
     */
    override fun accept(p0: Any) {
        (target as ImmutableList.Builder<CuesWithTiming>).add(p0 as CuesWithTiming)
    }

    /**
     * classId picks both the callback and the cast applied to target; for example, classId 2
     * passes target as a CueGroup to onCues, while any value other than 1 to 8 passes it as
     * MediaLoadData to onLoadError.
     */
    override fun invoke(p0: Any) {
        when (this.classId.toInt()) {
            1 -> (p0 as Player.Listener).onMediaMetadataChanged(target as MediaMetadata)
            2 -> (p0 as Player.Listener).onCues((this.target as CueGroup))
            3 -> {
                val listener =
                    (this.target as ExoPlayerImpl.ComponentListener)
                p0 as Player.Listener
                // Reads mediaMetadata from the player when the event is dispatched rather than
                // from a captured value, so the listener gets whatever metadata is current at
                // delivery time.
                val mediaMetadata = listener!!.exoPlayerImpl!!.mediaMetadata
                p0.onMediaMetadataChanged(mediaMetadata)
            }

            4 -> (p0 as Player.Listener).onMetadata(this.target as Metadata?)
            5 -> (p0 as Player.Listener).onCues((this.target as List<Cue>))
            // The !! throws NullPointerException when this instance was built with a null target.
            6 -> (p0 as AnalyticsListener).onPlayerError((this.target as PlaybackException?)!!)
            7 -> (p0 as AnalyticsListener).onVideoDisabled((this.target as DecoderCounters))
            8 -> p0 as AnalyticsListener
            else -> (p0 as AnalyticsListener).onLoadError(((this.target as MediaLoadData)))
        }
    }

    /**
     * Builds one ImageTrackInfo per track, pairing track i with formatSupport[i]; a group of 3
     * tracks yields infos for indices 0, 1 and 2. formatSupport needs at least trackGroup.length
     * entries, or indexing throws.
     */
    override fun create(
        groupIndex: Int,
        trackGroup: TrackGroup,
        formatSupport: IntArray
    ): ImmutableList<DefaultTrackSelector.ImageTrackInfo> {
        val parameters: DefaultTrackSelector.Parameters = target as DefaultTrackSelector.Parameters
        val builder = ImmutableList.builder<DefaultTrackSelector.ImageTrackInfo>()
        var i = 0
        while (i < trackGroup.length) {
            builder.add(
                DefaultTrackSelector.ImageTrackInfo(
                    groupIndex,
                    trackGroup,
                    i,
                    parameters,
                    formatSupport[i]
                )
            )
            i++
        }
        return builder.build()
    }

    override fun createDataSource(): DataSource {
        // Each call is passed to the wrapped factory, so every data source comes from it.
        return (target as DataSource.Factory).createDataSource()
    }

    override fun createExtractors(): Array<Extractor> {
        // Returns a new one-element array on each call, so only the Matroska extractor, set up
        // with the given subtitle parser factory, is offered.
        return arrayOf(MatroskaExtractor(target as SubtitleParser.Factory))
    }

    @Throws(DecoderQueryException::class)
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val engine = (target as ExoEngine)
        // Offers no Dolby Vision decoders unless the engine sets useDolbyVisionDecoder or
        // requiresDolbyVisionDecoder; every other MIME type goes straight to the MediaCodecUtil
        // lookup.
        if (mimeType == MimeTypes.VIDEO_DOLBY_VISION && !engine.useDolbyVisionDecoder && !engine.requiresDolbyVisionDecoder) {
            return emptyList()
        }
        val decoderInfos: List<MediaCodecInfo> = MediaCodecUtil.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder
        )
        return decoderInfos
    }

    override fun onEvent(event: MediaPlayer.Event) {
        val engine = (target as VlcEngine)
        val _events = engine._events
        val stateHolder = engine._state
        // Events that arrive after the engine is released are ignored.
        if (!engine.released) {
            when (event.type) {
                MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected -> {
                    val request = engine.request
                    // Applies the requested tracks once, only for direct play, and only after VLC
                    // reports at least one audio track; audio is selected only when the request
                    // names an index, and the request's subtitle index is passed to selectSubtitle
                    // every time.
                    if (request != null && !engine.tracksApplied && request.playMethod == PlayMethod.DIRECT_PLAY) {
                        val player = engine.player
                        val audioTracksCount = player.audioTracksCount
                        if (audioTracksCount > 0) {
                            engine.tracksApplied = true
                            val selectedAudioStreamIndex = request.audioStreamIndex
                            if (selectedAudioStreamIndex != null) {
                                engine.selectAudio(selectedAudioStreamIndex)
                            }
                            engine.selectSubtitle(request.subtitleStreamIndex)
                        }
                    }
                    // A pending subtitle is applied again on every ESAdded or ESSelected event,
                    // even after the requested tracks have been applied.
                    val pendingSubtitle = engine.pendingSubtitle
                    if (pendingSubtitle != null) {
                        engine.selectSubtitle(pendingSubtitle)
                    }
                    return
                }

                MediaPlayer.Event.Buffering -> {
                    // Any value below 100 means still buffering: 42.5 gives BUFFERING, and 100.0
                    // gives READY.
                    val phase = if (event.buffering < 100.0f) {
                        EngineState.Phase.BUFFERING
                    } else {
                        EngineState.Phase.READY
                    }
                    var oldValue: EngineState
                    // The compare-and-set loop reads the state again and retries if another writer
                    // changed it between the read and the write, so the phase update cannot
                    // overwrite a concurrent change; copy keeps isPlaying.
                    do {
                        oldValue = stateHolder.value
                    } while (!stateHolder.compareAndSet(
                            oldValue,
                            oldValue.copy(phase)
                        )
                    )
                }

                MediaPlayer.Event.Playing -> {
                    var oldValue: EngineState
                    do {
                        // Builds a new state instead of copying oldValue, setting the phase to
                        // READY and isPlaying to true.
                        oldValue = stateHolder.value
                    } while (!stateHolder.compareAndSet(
                            oldValue,
                            EngineState(EngineState.Phase.READY, true)
                        )
                    )
                }

                MediaPlayer.Event.Paused -> {
                    var oldValue: EngineState
                    do {
                        // Only isPlaying is cleared; the phase stays the same.
                        oldValue = stateHolder.value
                    } while (!stateHolder.compareAndSet(
                            oldValue,
                            oldValue.copy(isPlaying = false)
                        )
                    )
                }

                MediaPlayer.Event.EndReached -> {
                    var oldValue: EngineState
                    do {
                        // Only the phase changes to ENDED; isPlaying keeps its previous value.
                        oldValue = stateHolder.value
                    } while (!stateHolder.compareAndSet(
                            oldValue,
                            oldValue.copy(EngineState.Phase.ENDED)
                        )
                    )
                }

                MediaPlayer.Event.TimeChanged -> {
                    // Re-issue the seek while playback lands more than 5 s away
                    // from the target, at most 3 times.
                    if (engine.seekTargetMs >= 0) {
                        // A negative seekTargetMs means no seek is being checked; the check clears
                        // it to -1 once it is done.
                        val player = engine.player
                        val playerTime = player.time
                        val elapsed = android.os.SystemClock.elapsedRealtime() - engine.seekIssuedAt
                        // Waits at least 1.5 s after the seek was issued so the player has time to
                        // settle before its position is judged.
                        if (playerTime > 0 && elapsed >= 1_500L) {
                            // Estimates where the seek landed by subtracting the time elapsed
                            // since then from the current position, floored at 0; with playerTime
                            // 612000 and elapsed 2000, expectedTime is 610000.
                            val expectedTime = playerTime - if (elapsed > playerTime) playerTime else elapsed
                            val trim = engine.seekTargetMs - expectedTime
                            val seekAttempts = engine.seekAttempts
                            // Offsets from -5000 to 5000 ms count as on target; with target 600000
                            // and expectedTime 610000, trim is -10000, so another attempt is made.
                            if ((trim < -5000L || trim >= 5001L) && seekAttempts < 3) {
                                // The correction is added to the last requested position, not to
                                // the target, so corrections add up across attempts: seekRequestMs
                                // 600000 and trim -10000 give 590000, and a result below 0 is
                                // clamped to 0.
                                var request = trim + engine.seekRequestMs
                                engine.seekAttempts = seekAttempts + 1
                                if (request < 0) {
                                    request = 0
                                }
                                engine.seekRequestMs = request
                                // The timer is reset so the next check also waits 1.5 s after this
                                // retry.
                                engine.seekIssuedAt =
                                    android.os.SystemClock.elapsedRealtime()
                                Log.write(
                                    4, null,
                                    "VLC seek to %d s landed at %d s, retrying with %d s",
                                    arrayOf<Any?>(engine.seekTargetMs / 1000, expectedTime / 1000, engine.seekRequestMs / 1000)
                                )
                                player.setTime(engine.seekRequestMs, false)
                            } else {
                                // Runs once the seek is on target or all 3 attempts are used; it
                                // logs only when at least one correction was made, then clears the
                                // target to end the check.
                                if (engine.seekAttempts > 0) {
                                    Log.write(
                                        4, null,
                                        "VLC seek to %d s: landed at %d s after %d corrections",
                                        arrayOf<Any?>(engine.seekTargetMs / 1000, expectedTime / 1000, engine.seekAttempts)
                                    )
                                }
                                engine.seekTargetMs = -1
                            }
                        }
                    }
                    // Stats are refreshed on every TimeChanged event, whether or not a seek is
                    // being checked.
                    engine.updateStats(false)
                    return
                }

                MediaPlayer.Event.Vout -> {
                    // FirstFrameRendered is emitted only the first time a positive voutCount is
                    // seen while firstFrame is false.
                    if (event.voutCount > 0 && !engine.firstFrame) {
                        engine.firstFrame = true
                        _events.tryEmit(EngineEvent.FirstFrameRendered)
                        engine.updateStats(true)
                    }
                    return
                }

                MediaPlayer.Event.EncounteredError -> {
                    var vlcError = engine.lastDialogError
                    // Falls back to a generic message when no dialog error has been recorded.
                    if (vlcError == null) {
                        vlcError = "libVLC: EncounteredError"
                    }
                    val vlcError2 =
                        EngineError(EngineError.Kind.DECODER, vlcError, null as Throwable?)
                    // Only the first error is logged and emitted; later EncounteredError events do
                    // nothing.
                    if (!engine.errorReported) {
                        engine.errorReported = true
                        Log.write(5, null, "VLC error: %s", arrayOf<Any?>(vlcError))
                        _events.tryEmit(EngineEvent.Error(vlcError2))
                        return
                    }
                }

                else -> return
            }
        }
    }

    /**
     * Returns null for a null track, or when bit 0x400 of the extractor's flags is set and
     * CodecSpecificDataUtil.isHagcTrack accepts the track's format; any other track is returned
     * unchanged.
     */
    override fun apply(track: Any?): Any? {
        val mp4Extractor: Mp4Extractor = target as Mp4Extractor
        val movieFragment: Track? = track as Track?
        if (movieFragment == null || (mp4Extractor.flags and 0x400) != 0 && CodecSpecificDataUtil.isHagcTrack(
                movieFragment.format
            )
        ) {
            return null
        }
        return movieFragment
    }

    override fun consume(timeUs: Long, sampleData: ParsableByteArray) {
        val sink: SeiReader = target as SeiReader

        // classId 21 sends the samples to AacUtil.consume and any other value to consumeCcData;
        // both write into the reader's outputs.
        when (this.classId.toInt()) {
            21 -> AacUtil.consume(timeUs, sampleData, sink.outputs)
            else -> AacUtil.consumeCcData(timeUs, sampleData, sink.outputs)
        }
    }

    /**
     * Converts microseconds to a sample index clamped to the stream's range: 2,000,000 µs at 44100
     * Hz gives 88200, lowered to totalSamples - 1 when the stream is shorter.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata: FlacStreamMetadata = target as FlacStreamMetadata
        return Util.constrainValue(
            timeUs * metadata.sampleRate / 1000000L,
            0L,
            metadata.totalSamples - 1L
        )
    }
}
