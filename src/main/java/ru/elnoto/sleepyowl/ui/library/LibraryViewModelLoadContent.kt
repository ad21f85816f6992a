/*
 * Building a library's content awaits the three row lists, the grid stored in grids and the item
 * count. It then turns each row's items into cards, registering each card's target in targets
 * under a key prefixed with "libraryId/row". History cards get a Russian "time ago" caption.
 * Everything is packed into one LibraryContent.
 */
package ru.elnoto.sleepyowl.ui.library

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Deferred
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.model.LibraryView

/** Собирает содержимое выбранной библиотеки: «продолжить», новинки, историю и сетку. */
internal suspend fun LibraryViewModel.buildLibraryContent(
    view: LibraryView, sort: ItemSort, unwatched: Boolean,
    cont: Deferred<List<ItemSummary>>,
    latest: Deferred<List<ItemSummary>>,
    history: Deferred<List<ItemSummary>>,
    id: UUID,
    count: Deferred<Int?>,
): LibraryContent {
    val contItems = cont.await()
    val latestItems = latest.await()
    val historyItems = history.await()
    // A grid for id must already be stored in grids, or this line throws.
    val g = grids[id]!!
    val total = count.await()
    val libraryId = view.id
    val continueWatching = contItems.map {
        targets[cards.key(row(libraryId, "cont"), it)] = cards.target(it)
        cards.wide(row(libraryId, "cont"), it)
    }
    val newlyAdded = latestItems.map {
        targets[cards.key(row(libraryId, "new"), it)] = cards.target(it)
        cards.poster(row(libraryId, "new"), it)
    }
    // Episodes of one series collapse to the first one in history order, so three episodes of one
    // show give one card. The list is then capped at 20.
    val recent = historyItems.distinctBy { it.seriesId ?: it.id }.take(20).map {
        targets[cards.key(row(libraryId, "hist"), it)] = cards.target(it)
        val m = cards.poster(row(libraryId, "hist"), it)
        val ago = it.user.lastPlayedAt?.let { t ->
            val zone = ZoneId.systemDefault()
            // The count is in calendar days in the system zone, not 24-hour spans: played at 23:50
            // yesterday and viewed at 00:10 today gives 1, which is "вчера".
            val days = ChronoUnit.DAYS.between(
                Instant.ofEpochMilli(t).atZone(zone).toLocalDate(),
                LocalDate.now(zone)).toInt()
            when {
                // This also catches negative values from future timestamps.
                days <= 0 -> "сегодня"
                days == 1 -> "вчера"
                days < 7 -> "$days " + plural(days, "день", "дня", "дней") + " назад"
                days < 14 -> "неделю назад"
                // Integer division: 20 days gives 2 and 28 days gives 4.
                days < 30 -> "${days / 7} недели назад"
                days < 60 -> "месяц назад"
                // 95 days gives 95/30 = 3 and "3 месяца назад". At 730 days and above, the
                // fallback counts years: 800 days gives 2.
                days < 365 -> "${days / 30} " + plural(days / 30, "месяц", "месяца", "месяцев") + " назад"
                days < 730 -> "год назад"
                else -> "${days / 365} " + plural(days / 365, "год", "года", "лет") + " назад"
            }
        }
        // The caption is null when the item has no lastPlayedAt.
        m.copy(caption = ago)
    }
    val title = when (view.type) {
        LibraryType.Movies -> "Все фильмы"
        LibraryType.Shows -> "Все сериалы"
        else -> "Всё"
    }
    return LibraryContent(
        libraryId = libraryId, continueItems = continueWatching, latest = newlyAdded, history = recent, allTitle = title,
        allCount = total, sort = sort, unwatched = unwatched,
        grid = g.items.map { gridPoster(libraryId, it) }, gridComplete = g.complete,
    )
}

/** Card key prefix of one row of the library [libraryId]. */
private fun row(libraryId: UUID, name: String) = "$libraryId/$name"
