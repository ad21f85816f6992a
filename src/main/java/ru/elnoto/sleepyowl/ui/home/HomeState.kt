/*
 * Holds the home state as one value; its defaults mean loading, no error and no content yet.
 */
package ru.elnoto.sleepyowl.ui.home

import ru.elnoto.sleepyowl.ui.components.FeaturedModel
import ru.elnoto.sleepyowl.ui.components.WideModel

/**
 * continueCount is its own field, not derived from continueItems.
 */
data class HomeState(
    val loading: Boolean = true,
    val error: String? = null,
    val featured: FeaturedModel? = null,
    val continueItems: List<WideModel> = emptyList(),
    val continueCount: Int = 0,
    val rows: List<HomeRow> = emptyList(),
)
