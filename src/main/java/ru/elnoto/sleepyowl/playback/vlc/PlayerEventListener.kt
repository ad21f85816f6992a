package ru.elnoto.sleepyowl.playback.vlc

import android.os.SystemClock

import kotlinx.coroutines.flow.update

import org.jellyfin.sdk.model.api.PlayMethod
import org.videolan.libvlc.MediaPlayer

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.EngineError
import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineState

/**
 * Переводит события [MediaPlayer] в состояние и события [VlcEngine].
 */
internal class PlayerEventListener(private val engine: VlcEngine) : MediaPlayer.EventListener {

    override fun onEvent(event: MediaPlayer.Event) {
        // Events that arrive after release are ignored.
        if (engine.released) return
        when (event.type) {
            MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected -> applyTracks()

            MediaPlayer.Event.Buffering -> {
                // Below 100 percent counts as BUFFERING, and 100 as READY.
                val phase = if (event.buffering < 100f) EngineState.Phase.BUFFERING else EngineState.Phase.READY
                engine._state.update { it.copy(phase = phase) }
            }

            // Replaces the whole state instead of copying the old one.
            MediaPlayer.Event.Playing -> engine._state.update { EngineState(EngineState.Phase.READY, true) }

            MediaPlayer.Event.Paused -> engine._state.update { it.copy(playWhenReady = false) }

            MediaPlayer.Event.EndReached -> engine._state.update { it.copy(phase = EngineState.Phase.ENDED) }

            MediaPlayer.Event.TimeChanged -> {
                checkSeekLanding()
                engine.updateStats(false)
            }

            MediaPlayer.Event.Vout -> {
                // firstFrame keeps FirstFrameRendered to one emission per engine.
                if (event.voutCount > 0 && !engine.firstFrame) {
                    engine.firstFrame = true
                    engine._events.tryEmit(EngineEvent.FirstFrameRendered)
                    engine.updateStats(true)
                }
            }

            MediaPlayer.Event.EncounteredError -> {
                // Used when no dialog error has been recorded.
                val message = engine.lastDialogError ?: "libVLC: EncounteredError"
                // Only the first error is logged and emitted. Later errors are ignored.
                if (!engine.errorReported) {
                    engine.errorReported = true
                    Log.w("VLC error: %s", message)
                    engine._events.tryEmit(EngineEvent.Error(EngineError(EngineError.Kind.DECODER, message, null)))
                }
            }
        }
    }

    /** Requested tracks are applied once, and only for direct play. */
    private fun applyTracks() {
        val request = engine.request
        if (request != null && !engine.tracksApplied && request.playMethod == PlayMethod.DIRECT_PLAY) {
            // tracksApplied is set only once audio tracks exist, so earlier ES events leave it
            // false and a later event tries again.
            if (engine.player.audioTracksCount > 0) {
                engine.tracksApplied = true
                request.audioStreamIndex?.let { engine.selectAudio(it) }
                engine.selectSubtitle(request.subtitleStreamIndex)
            }
        }
        // A pending subtitle is applied on every ES event, even after the requested tracks were
        // applied.
        engine.pendingSubtitle?.let { engine.selectSubtitle(it) }
    }

    /**
     * Re-issue the seek while playback lands more than 5 s away from the target, at most 3
     * times.
     */
    private fun checkSeekLanding() {
        if (engine.seekTargetMs < 0) return
        val time = engine.player.time
        val elapsed = SystemClock.elapsedRealtime() - engine.seekIssuedAt
        // Waits for a positive time and at least 1.5 s after the seek before judging where it
        // landed.
        if (time <= 0 || elapsed < 1_500) return
        // Subtracts elapsed, with the result never below 0. For example, time 65000 and elapsed
        // 2000 give 63000. With a target of 120000, trim is 57000, so the next request is
        // seekRequestMs + 57000.
        val landed = time - minOf(elapsed, time)
        val trim = engine.seekTargetMs - landed
        // A trim from -5000 to 5000 ms inclusive counts as landed. Once three retries have been
        // made, the position is accepted whatever it is.
        if ((trim < -5_000 || trim > 5_000) && engine.seekAttempts < 3) {
            engine.seekAttempts++
            // A negative correction can reach past the start, so it is clamped to 0.
            engine.seekRequestMs = (engine.seekRequestMs + trim).coerceAtLeast(0)
            engine.seekIssuedAt = SystemClock.elapsedRealtime()
            Log.i("VLC seek to %d s landed at %d s, retrying with %d s",
                    engine.seekTargetMs / 1000, landed / 1000, engine.seekRequestMs / 1000)
            engine.player.setTime(engine.seekRequestMs, false)
        } else {
            if (engine.seekAttempts > 0) {
                Log.i("VLC seek to %d s: landed at %d s after %d corrections",
                        engine.seekTargetMs / 1000, landed / 1000, engine.seekAttempts)
            }
            // -1 stops these checks until the next seek sets a target.
            engine.seekTargetMs = -1
        }
    }
}
