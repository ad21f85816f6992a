package ru.elnoto.sleepyowl.core.data.model

/**
 * The rich view of a single item.
 */
data class ItemDetails(
    val summary: ItemSummary,
    val originalTitle: String?,
    val tagline: String?,
    val studios: List<String>,
    val people: List<Person>,
    val media: MediaInfo?,
    val chapters: List<Chapter>,
)
