package ru.elnoto.sleepyowl.ui.menu

import java.util.UUID
import ru.elnoto.sleepyowl.core.data.model.ItemKind

/** An item the watch menu acts on. */
data class WatchTarget(
    val id: UUID,
    val kind: ItemKind,
    val title: String,
    val subtitle: String?,
    val played: Boolean,
    val progress: Float? = null,
    val episodes: Int? = null,
    val watchedEpisodes: Int? = null,
    val started: Boolean = false,
    val unplayed: Int? = null,
)
