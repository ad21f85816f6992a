package ru.elnoto.sleepyowl.core.data

import kotlinx.serialization.Serializable
import ru.elnoto.sleepyowl.core.data.model.ItemSummary

/**
 * Serializable: renaming a property changes its encoded key.
 */
@Serializable
data class HomeContent(
    val continueWatching: List<ItemSummary>,
    val latest: List<ItemSummary>,
    val libraries: List<LibraryRow>,
)

/** What the home screen is built from: one [HomeContent] of an account. */
typealias HomeSnapshot = HomeContent
