/*
 * Focusing a library waits 300 ms, then stores the library id for the current account in memory,
 * shows that library's cached contents at once and calls load(id, false). loadRow maps each
 * RowKind to one loader: Resume asks watch.resume, Recent runs an item query, and New asks
 * library.latest.
 */
package ru.elnoto.sleepyowl.ui.library

import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary

/** Фокус на библиотеке: после паузы запоминает её, показывает кэш и перезагружает содержимое. */
internal suspend fun LibraryViewModel.focusLibraryDelayed(id: UUID) {
    delay(300) // пауза, чтобы не грузить библиотеку при быстром перелистывании
    // Keyed by account, so each account keeps its own last focused library.
    memory.libraries[account] = id
    // Selection and cached contents change before load runs, so the screen shows the cached view
    // first.
    _state.update { it.copy(selected = id, content = contents[id]) }
    load(id, false)
}

internal suspend fun LibraryViewModel.loadResumeRow(id: UUID): List<ItemSummary> =
    coroutineScope { watch.resume(id) }

internal suspend fun LibraryViewModel.loadRecentRow(id: UUID): List<ItemSummary> {
    // Unplayed movies and episodes under the library, most recently played first, with 0 and 60 as
    // the paging arguments.
    val page = library.items(
        ItemQuery(
            parentId = id,
            kinds = setOf(ItemKind.Movie, ItemKind.Episode),
            sort = ItemSort.DatePlayed,
            descending = true,
            unplayedOnly = true,
        ),
        0,
        60,
    )
    return page.items
}

internal suspend fun LibraryViewModel.loadLatestRow(id: UUID): List<ItemSummary> =
    library.latest(id)

/** The rows a library shows above its grid. */
internal enum class RowKind { Resume, Recent, New }

/**
 * The when is exhaustive over the enum, so a new RowKind will not compile without a loader branch
 * here.
 */
internal suspend fun LibraryViewModel.loadRow(id: UUID, kind: RowKind): List<ItemSummary> =
    when (kind) {
        RowKind.Resume -> loadResumeRow(id)
        RowKind.Recent -> loadRecentRow(id)
        RowKind.New -> loadLatestRow(id)
    }
