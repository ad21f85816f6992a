/*
 * Immutable snapshot of playback engine diagnostics; every field has a default, so callers set
 * only the values they know.
 */
package ru.elnoto.sleepyowl.playback.api

data class EngineStats(
    val videoDecoder: String? = null,
    val videoFormat: String? = null,
    val audioDecoder: String? = null,
    val audioFormat: String? = null,
    val audioOutput: String? = null,
    val droppedFrames: Int = 0,
    val extra: Map<String, Any?> = emptyMap(),
    val libVlcVersion: String? = null,
)
