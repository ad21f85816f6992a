package ru.elnoto.sleepyowl.playback.api

/**
 * Normalised error. The raw playback exception lands in [cause].
 */
data class EngineError(
    val kind: Kind,
    val message: String,
    val cause: Throwable?,
) {
    enum class Kind {
        /** Codec failed to init/decode. */
        DECODER,
        /** Format unsupported / bitstream broken. */
        FORMAT,
        /** No audio route. */
        AUDIO_OUTPUT,
        /** Connection dropped (network, server unreachable). */
        NETWORK,
        /** Output surface not attached when engine wanted video. */
        NO_VIDEO_OUTPUT,
        /** Проигрывание стоит. */
        STALLED,
        /**
         * Fallback for errors that match none of the kinds above.
         */
        UNKNOWN,
    }
}
