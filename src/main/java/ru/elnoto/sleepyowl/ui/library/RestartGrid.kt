package ru.elnoto.sleepyowl.ui.library

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel.Grid

/** Reloads the grid with the given sort and filter; failures are only logged. */
internal suspend fun LibraryViewModel.loadGridPage(
    id: UUID, sort: ItemSort, unwatched: Boolean, grid: Grid,
) {
    try {
        // Failures of child coroutines surface here as an exception and are caught, not passed to
        // the caller's scope.
        coroutineScope { loadPageAndCount(id, sort, unwatched, grid) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(e, "Library grid failed")
    }
}

/**
 * Reloads the item count and stores it in the cached content if that content
 * still has the same sort and filter.
 */
internal suspend fun LibraryViewModel.refreshCount(id: UUID, sort: ItemSort, unwatched: Boolean) {
    // A failed count is dropped and leaves the cached content unchanged.
    runCatching { library.count(countQuery(id, unwatched)) }.getOrNull()?.let { total ->
        contents[id]?.takeIf { it.sort == sort && it.unwatched == unwatched }?.let {
            contents[id] = it.copy(allCount = total)
            if (_state.value.selected == id) _state.update { keep -> keep.copy(content = contents[id]) }
        }
    }
}

/** Loads the grid's next page while the count under the same filter reloads beside it. */
private suspend fun LibraryViewModel.loadPageAndCount(id: UUID, sort: ItemSort, unwatched: Boolean, grid: Grid) =
    coroutineScope {
        launch { refreshCount(id, sort, unwatched) }
        loadPage(id, grid)
    }
