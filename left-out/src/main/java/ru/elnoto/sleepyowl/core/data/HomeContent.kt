package ru.elnoto.sleepyowl.core.data

import kotlinx.serialization.Serializable

/**
 * Serializable: renaming a property changes its encoded key.
 */
@Serializable
data class HomeContent(
    val continueWatching: List<MediaItem>,
    val latest: List<MediaItem>,
    val libraries: List<MediaItem>,
)
