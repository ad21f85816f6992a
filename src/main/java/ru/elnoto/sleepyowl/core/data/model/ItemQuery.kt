package ru.elnoto.sleepyowl.core.data.model

/** Query for browsing/search. */
data class ItemQuery(
    val parentId: ItemId? = null,
    val kinds: Set<ItemKind>,
    val sort: ItemSort = ItemSort.Name,
    val descending: Boolean = false,
    val unplayedOnly: Boolean = false,
    val playedOnly: Boolean = false,
    val favoritesOnly: Boolean = false,
    val genre: String? = null,
    val personId: ItemId? = null,
    val searchTerm: String? = null,
)
