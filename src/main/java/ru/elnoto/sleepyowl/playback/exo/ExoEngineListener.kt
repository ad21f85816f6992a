package ru.elnoto.sleepyowl.playback.exo

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import org.jellyfin.sdk.model.api.PlayMethod
import ru.elnoto.sleepyowl.playback.api.EngineError
import ru.elnoto.sleepyowl.playback.api.EngineEvent

/**
 * [Player.Listener] of the engine.
 *
 * Forwards cues, state changes, the first rendered frame and errors into the engine,
 * classifies [PlaybackException] by error code range, applies the requested tracks
 * and reports unplayable video or audio tracks.
 */
class ExoEngineListener(private val engine: ExoEngine) : Player.Listener {
    /** Cue updates are forwarded directly to the view. */
    override fun onCues(cueGroup: CueGroup) {
        engine.subtitleView.setCues(cueGroup.cues)
    }

    /** Any player-state change re-emits playback state. */
    override fun onPlaybackStateChanged(playbackState: Int) = engine.updateState()

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = engine.updateState()

    override fun onPlayerError(error: PlaybackException) {
        // При отставании от живого окна перезапускаемся с позиции по умолчанию.
        val live = engine.player.currentLiveOffset
        // Falling behind the live window is recovered only when a live offset is known. Other
        // errors, and this one on non-live media, are reported.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
            live != C.TIME_UNSET
        ) {
            engine.player.prepare()
            engine.player.seekToDefaultPosition()
            // This returns without reporting, so recovery does not set errorReported.
            return
        }
        val code = error.errorCode
        // Media3 groups error codes by thousands: 2xxx input/output, 3xxx parsing, 4xxx decoding,
        // 5xxx audio track. Every other code, including DRM ones, maps to UNKNOWN.
        val kind = when (code) {
            in 4000 until 5000 -> EngineError.Kind.DECODER
            in 3000 until 4000 -> EngineError.Kind.FORMAT
            in 5000 until 6000 -> EngineError.Kind.AUDIO_OUTPUT
            in 2000 until 3000 -> EngineError.Kind.NETWORK
            else -> EngineError.Kind.UNKNOWN
        }
        val engineError = EngineError(
            kind = kind,
            message = "${error.errorCodeName}: ${error.message}",
            cause = error
        )
        engine.reportError(engineError)
    }

    /** Notifies that the first video frame was rendered. */
    override fun onRenderedFirstFrame() {
        // tryEmit never suspends; whether the event is kept depends on the flow's buffer.
        engine._events.tryEmit(EngineEvent.FirstFrameRendered)
    }

    /**
     * Applies the requested tracks once and reports when no video or audio track can be played.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val groups = tracks.groups
        // Without a request, neither track selection nor the unsupported-track checks run.
        val request = engine.request ?: return
        // Apply the requested audio/subtitle tracks once, when the first track groups arrive.
        if (!engine.tracksApplied && groups.isNotEmpty()) {
            engine.tracksApplied = true
            // Only direct play selects the requested audio and subtitle. Other methods only switch
            // subtitles off when none was requested and leave audio as chosen.
            if (request.playMethod == PlayMethod.DIRECT_PLAY) {
                request.audioStreamIndex?.let(engine::selectAudio)
                engine.selectSubtitle(request.subtitleStreamIndex)
            } else if (request.subtitleStreamIndex == null) {
                engine.selectSubtitle(null)
            }
        }

        // A track counts as playable when it is handled or only exceeds the declared capabilities.
        val videoUnsupported = groups
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
            .takeIf { it.isNotEmpty() }
            ?.all { group ->
                (0 until group.length).all { i ->
                    val ok = group.isTrackSupported(i, true)
                    !ok
                }
            } == true
        if (videoUnsupported) {
            // The message describes the first video group's first format, even when several groups
            // exist.
            val fmt = groups
                .first { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
                .getTrackFormat(0)
            engine.reportError(
                EngineError(
                    EngineError.Kind.DECODER,
                    "Видеодорожка не поддерживается: ${ExoEngine.describeVideo(fmt)}",
                    null
                )
            )
        }

        // Same rule as for video; media without audio groups is never reported.
        val audioUnsupported = groups
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }
            .takeIf { it.isNotEmpty() }
            ?.all { group ->
                (0 until group.length).all { i -> !group.isTrackSupported(i, true) }
            } == true
        if (audioUnsupported) {
            val fmt = groups
                .first { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }
                .getTrackFormat(0)
            engine.reportError(
                EngineError(
                    EngineError.Kind.DECODER,
                    "Аудиодорожка не поддерживается: ${fmt.sampleMimeType}",
                    null
                )
            )
        }
    }

    /**
     * Updates the aspect ratio of the video frame.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // The pixel aspect ratio is applied so anamorphic video keeps its proportions.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Example: 1440x1080 with a pixel ratio of 1.333 gives 1920/1080 ≈ 1.78.
            engine.aspectFrame.setAspectRatio(
                videoSize.width *
                    videoSize.pixelWidthHeightRatio /
                    videoSize.height
            )
        }
    }
}
