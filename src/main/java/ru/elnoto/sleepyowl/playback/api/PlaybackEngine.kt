package ru.elnoto.sleepyowl.playback.api

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A media player instance created by an [EngineProvider].
 */
interface PlaybackEngine {
    val id: EngineId

    val state: StateFlow<EngineState>

    /** Diagnostics statistics. */
    val stats: StateFlow<EngineStats>

    val events: SharedFlow<EngineEvent>

    val positionMs: Long

    val durationMs: Long

    /**
     * The default -1 signals that no buffered position is reported.
     */
    val bufferedPositionMs: Long
        get() = -1L

    fun play()

    fun pause()

    fun seekTo(positionMs: Long)

    /**
     * Defaults to true, so engines whose streams cannot seek must override this.
     */
    val isSeekable: Boolean
        get() = true

    fun load(request: LoadRequest)

    fun release()

    fun selectAudio(streamIndex: Int)

    fun selectSubtitle(streamIndex: Int?)
}
