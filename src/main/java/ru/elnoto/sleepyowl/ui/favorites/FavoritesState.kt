package ru.elnoto.sleepyowl.ui.favorites

import java.util.UUID
import ru.elnoto.sleepyowl.ui.components.PosterModel

/** [filters.first] is the synthetic “Всё” entry (libraryId == null → show all). */
data class FavoritesState(
    val loading: Boolean = true,
    val error: String? = null,
    val total: String = "",
    val filters: List<FavoriteFilter> = emptyList(),
    val selected: UUID? = null,
    val items: List<PosterModel> = emptyList(),
)
