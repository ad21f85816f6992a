package ru.elnoto.sleepyowl.ui.series

import java.util.UUID

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.menu.WatchTarget

/** One episode as rendered. */
data class SeriesEpisode(
    val key: String,
    val id: UUID,
    val season: Int,
    val rowIndex: Int,
    val code: String,
    val longCode: String,
    val title: String,
    val meta: String?,
    val duration: String?,
    val airDate: String?,
    val overview: String?,
    val image: RemoteImageSpec?,
    val progress: Float?,
    val state: EpisodeState,
    val resumeMs: Long,
    val watch: WatchTarget,
)
