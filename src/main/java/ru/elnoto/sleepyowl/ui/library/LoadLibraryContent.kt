package ru.elnoto.sleepyowl.ui.library

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel.Grid

/**
 * Loads the focus rows, the item count and the first grid page in parallel,
 * caches the grid and builds the library content off the main thread.
 */
internal suspend fun LibraryViewModel.loadLibraryContent(
    loaded: Int,
    id: UUID,
    sort: ItemSort,
    unwatched: Boolean,
    view: LibraryView,
) = coroutineScope {
    // Started before the grid fetch so the three rows and the count load while the first
    // page is fetched.
    val resume = async { loadRow(id, RowKind.Resume) }
    val recent = async { loadRow(id, RowKind.Recent) }
    val newest = async { loadRow(id, RowKind.New) }
    val count = async { countLibrary(id, unwatched) }
    // Reload at least one page, or as many items as were already loaded
    val limit = maxOf(60, loaded)
    fetchGrid(id, sort, unwatched, 0, limit).also {
        // A short page means nothing is left: with limit 60, 45 items marks the grid exhausted.
        grids[id] = Grid(sort, unwatched, it, complete = it.size < limit)
    }
    val content = withContext(Dispatchers.Default) {
        buildLibraryContent(view, sort, unwatched, resume, newest, recent, id, count)
    }
    contents[id] = content
    // The cache is always updated, but the screen only if this view is still selected.
    if (_state.value.selected == id) _state.update { it.copy(content = content) }
}
