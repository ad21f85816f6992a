package ru.elnoto.sleepyowl.core.data.model

/**
 * Structured audio-stream metadata.
 */
data class AudioTrack(
    val index: Int,
    val title: String,
    val name: String?,
    val language: String?,
    val codec: String?,
    val profile: String?,
    val channels: Int?,
    val atmos: Boolean,
    val isDefault: Boolean,
)
