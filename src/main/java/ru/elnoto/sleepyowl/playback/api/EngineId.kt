package ru.elnoto.sleepyowl.playback.api

/**
 * Identifies a playback engine.
 */
data class EngineId(val value: String) {
    /**
     * Prints the bare value, so logs show only the id.
     */
    override fun toString(): String = value
}
