package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import java.util.UUID

/** One episode row with its watch progress and flags. */
data class EpisodeModel(
    val key: String,
    val id: UUID,
    val number: String,
    val title: String,
    val duration: String?,
    val image: RemoteImageSpec?,
    val progress: Float?,
    val watched: Boolean,
    val isNew: Boolean,
)
