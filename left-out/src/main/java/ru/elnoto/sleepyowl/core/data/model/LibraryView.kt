package ru.elnoto.sleepyowl.core.data.model

import kotlinx.serialization.Serializable

/**
 * A library/collection root.
 */
@Serializable
data class LibraryView(
    val id: ItemId,
    val name: String,
    val type: LibraryType,
    val image: ImageRef? = null,
)
