/*
 * Fills in one library tile's art and stats: runs the total count and the latest-items fetch
 * concurrently, derives a label with a new-item suffix and up to three poster URLs, then writes
 * both into the tile whose id matches the view.
 */
package ru.elnoto.sleepyowl.ui.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.getAndUpdate

import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.model.LibraryView

internal suspend fun CoroutineScope.loadTileStats(model: LibraryViewModel, view: LibraryView) {
    val totalAsync = async { model.countTileTotal(view) }
    val latestAsync = async { model.loadTileLatest(view) }
    val latest = latestAsync.await()
    val newCount = latest.count { model.cards.isNew(it) }
    // null when the count could not be loaded; the tile then gets no stats text.
    val total = totalAsync.await()
    // The suffix is added only when at least one latest item is new; library types other than
    // movies and shows use the generic noun.
    val statsText = total?.let { n ->
        "$n ${
            when (view.type) {
                LibraryType.Movies -> n.plural("фильм", "фильма", "фильмов")
                LibraryType.Shows -> n.plural("сериал", "сериала", "сериалов")
                else -> n.plural("тайтл", "тайтла", "тайтлов")
            }
        }" + if (newCount > 0) " · $newCount ${newCount.plural("новинка", "новинки", "новинок")}" else ""
    }
    val previews = latest.take(3).mapNotNull { item ->
        val poster = (if (item.kind == ItemKind.Episode) item.seriesPrimary else null) ?: item.primary
        // Items with no image URL are skipped, so previews can hold fewer than three.
        model.cards.image(poster, 60f, 90f)?.url
    }
    model._state.getAndUpdate { cur ->
        cur.copy(
            tiles = cur.tiles.map { t ->
                if (t.id != view.id) t else t.copy(art = previews, stats = statsText)
            },
        )
    }
}
