package ru.elnoto.sleepyowl.ui.series

import java.util.UUID

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.menu.WatchTarget

/** The resolved series as rendered. */
data class SeriesModel(
    val id: UUID,
    val label: String,
    val title: String,
    val rating: String?,
    val age: String?,
    val year: String?,
    val genres: String?,
    val poster: RemoteImageSpec?,
    val backdropUrl: String?,
    val favorite: Boolean,
    val watch: WatchTarget,
    val seasons: List<SeriesSeason>,
    val episodes: List<SeriesEpisode>,
    /** Index of the next-up episode. */
    val nextUp: Int,
    val playLabel: String,
)
