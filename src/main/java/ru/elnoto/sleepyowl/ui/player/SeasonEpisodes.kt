package ru.elnoto.sleepyowl.ui.player

import java.util.ArrayList
import java.util.UUID

/** An ordered group of episodes. */
data class SeasonEpisodes(
    val currentId: UUID,
    val title: String,
    /** Header stat text. */
    val stat: String,
    val episodes: ArrayList<EpisodeModel>,
    val previous: UUID?,
    val next: UUID?,
    val nextEpisode: NextEpisode?,
)
