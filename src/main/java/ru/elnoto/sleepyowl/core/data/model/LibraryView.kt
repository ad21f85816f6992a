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

/** Item kinds a library of this type lists: movies, shows, or both for mixed and other libraries. */
val LibraryView.itemKinds: Set<ItemKind>
    get() = when (type) {
        LibraryType.Movies -> setOf(ItemKind.Movie)
        LibraryType.Shows -> setOf(ItemKind.Series)
        else -> setOf(ItemKind.Movie, ItemKind.Series)
    }
