package ru.elnoto.sleepyowl.ui.search

/** A titled search result group with poster cards and people cards. */
internal data class SearchGroup(
    val key: String,
    val title: String,
    val posters: List<PosterCardModel>,
    val people: List<PersonCardModel>,
)
