package ru.elnoto.sleepyowl.ui.home

import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.ui.components.FeaturedModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

/** Featured card for an item shown in the given row. */
fun CardMapper.toFeatured(item: ItemSummary, row: String): FeaturedModel {
    val episode = item.kind == ItemKind.Episode
    val uid = key(row, item)
    val eyebrow = if (episode) "СЕРИАЛ" else "ФИЛЬМ"
    // Episodes show their series title when one is set.
    val name = item.seriesName ?: item.name

    val meta = if (episode) item.episodeLabel().orEmpty() else {
        // Year 2019 with genres Drama, Comedy, Thriller gives "2019 · Drama, Comedy"; an empty
        // genre list is dropped, leaving no stray separator.
        listOfNotNull(item.year?.toString(), item.genres.take(2).joinToString(", ").ifEmpty { null })
            .joinToString(" · ")
    }

    val synopsis = item.overview
    val art = image(
        item.backdrop ?: item.landscape(),
        410f,
        230.5f,
    )

    // Missing progress shows as 0.
    val watched = item.user.progress ?: 0f
    val timeLeft = item.remaining()
    val target = watchTarget(item)

    return FeaturedModel(uid, eyebrow, name, meta, synopsis, art, watched, timeLeft, target)
}
