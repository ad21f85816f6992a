package ru.elnoto.sleepyowl.playback.api

/**
 * Defaults describe an idle engine that is not set to play.
 */
data class EngineState(
    val phase: Phase = Phase.IDLE,
    val playWhenReady: Boolean = false,
) {
    /**
     * Coarse-grained phase. Fine-grained buffering % is not exposed here.
     */
    enum class Phase {
        IDLE,
        BUFFERING,
        READY,
        ENDED,
    }
}
