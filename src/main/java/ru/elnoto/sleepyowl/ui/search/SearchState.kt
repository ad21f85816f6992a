package ru.elnoto.sleepyowl.ui.search

import ru.elnoto.sleepyowl.ui.components.PosterModel

/**
 * Immutable UI state for the search screen.
 *
 * @property query the current query text.
 * @property latin whether the latin keyboard layout is active.
 * @property recentQueries previously submitted queries.
 * @property recentItems recently opened items.
 * @property results the current result set, or null when there is none.
 * @property searching true while a search is running.
 * @property error a user-facing error line, or null when there isn't one.
 */
data class SearchState(
    val query: String = "",
    val latin: Boolean = false,
    val recentQueries: List<String> = emptyList(),
    val recentItems: List<PosterModel> = emptyList(),
    val results: List<SearchGroup>? = null,
    val searching: Boolean = false,
    val error: String? = null,
)
