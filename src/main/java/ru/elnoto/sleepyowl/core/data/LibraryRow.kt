/*
 * Serializable pairing of a library with its item summaries and an optional total count.
 */
package ru.elnoto.sleepyowl.core.data

import kotlinx.serialization.Serializable
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView

@Serializable
data class LibraryRow(
    val library: LibraryView,
    val items: List<ItemSummary>,
    val total: Int? = null,
)
