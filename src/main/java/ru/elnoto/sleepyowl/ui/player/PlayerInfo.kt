package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.details.CastModel
import java.util.ArrayList
import java.util.UUID

/**
 * Everything the player needs about the item being played.
 */
data class PlayerInfo(
    val id: UUID,
    val isEpisode: Boolean,
    val seriesId: UUID?,
    val label: String,
    val title: String,
    val subtitle: String?,
    val chaptersMs: ArrayList<Long>,
    val poster: RemoteImageSpec?,
    val rating: String?,
    val age: String?,
    val year: String?,
    val runtime: String?,
    val genres: String?,
    val description: String?,
    val director: String?,
    val cast: ArrayList<CastModel>,
    val seasonNumber: Int?,
    val qualities: ArrayList<String>,
)
