package ru.elnoto.sleepyowl.playback.api

/** One-shot engine signals, not state. */
sealed interface EngineEvent {
    data class Error(val error: EngineError) : EngineEvent

    /**
     * Stateless singleton: any instance equals any other, and the hash is a fixed constant.
     */
    data object FirstFrameRendered : EngineEvent
}
