package ru.elnoto.sleepyowl.ui.search

import ru.elnoto.sleepyowl.ui.components.PosterModel

/** A titled search result group with poster cards and people cards. */
data class SearchGroup(
    val key: String,
    val title: String,
    val posters: List<PosterModel>,
    val people: List<PersonCardModel>,
)
