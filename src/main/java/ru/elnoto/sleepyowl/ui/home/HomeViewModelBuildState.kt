package ru.elnoto.sleepyowl.ui.home

import ru.elnoto.sleepyowl.core.data.HomeSnapshot
import ru.elnoto.sleepyowl.core.data.LibraryRow
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.FeaturedModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

/** Featured card for an item shown in the given row. */
fun CardMapper.toFeatured(item: ItemSummary, row: String): FeaturedModel {
    val episode = item.kind == ItemKind.Episode
    val key = key(row, item)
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
    val progress = item.user.progress ?: 0f
    val timeLeft = item.remaining()
    val target = watchTarget(item)

    return FeaturedModel(key, eyebrow, name, meta, synopsis, art, progress, timeLeft, target)
}

/** Card keys of the continue row and the latest row; a library row is keyed by its library. */
private const val CONTINUE = "cont"
private const val LATEST = "new"

private fun libraryRow(row: LibraryRow) = "lib/${row.library.id}"

/**
 * The first item to continue is the featured card and the next four stand beside it as wide
 * cards; then the latest row and one row per library that has items.
 */
fun HomeSnapshot.toState(cards: CardMapper): HomeState {
    val rows = buildList {
        if (latest.isNotEmpty()) add(HomeRow(LATEST, "Недавно добавлено", null, latest.map { cards.poster(LATEST, it) }))
        libraries.filter { it.items.isNotEmpty() }.forEach { row ->
            val key = libraryRow(row)
            add(HomeRow(key, row.library.name, row.total, row.items.map { cards.poster(key, it) }))
        }
    }
    return HomeState(
        loading = false,
        featured = continueWatching.firstOrNull()?.let { cards.toFeatured(it, CONTINUE) },
        continueItems = continueWatching.drop(1).take(4).map { cards.wide(CONTINUE, it) },
        continueCount = continueWatching.size,
        rows = rows,
    )
}

/** The screen each card of [toState] opens, by card key. */
fun HomeSnapshot.targets(cards: CardMapper): Map<String, Screen> =
    buildMap {
        continueWatching.forEach { put(cards.key(CONTINUE, it), cards.target(it)) }
        latest.forEach { put(cards.key(LATEST, it), cards.target(it)) }
        libraries.forEach { row -> row.items.forEach { put(cards.key(libraryRow(row), it), cards.target(it)) } }
    }
