package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import java.util.UUID

/** The episode that follows the current one. */
data class NextEpisode(
    val id: UUID,
    val title: String,
    val image: RemoteImageSpec?,
)
