/*
 * Loads a library view's content, taking sort and unwatched filter from the cached grid, then
 * remembered sorts, then Name without the filter. It hands off to loadLibraryContent, rethrows
 * cancellation and logs other failures.
 */
package ru.elnoto.sleepyowl.ui.library

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.model.ItemSort

/** Loads the content of the library view [id] with its current sort; [refresh] reloads as many items as the grid holds. */
internal suspend fun LibraryViewModel.loadLibrary(id: UUID, refresh: Boolean) {
    val startedAt = SystemClock.elapsedRealtime()
    // An unknown id returns without loading or setting an error.
    val view = views.find { it.id == id } ?: return
    val cached = grids[id]
    val (sort, unwatched) = cached?.let { it.sort to it.unwatched }
        ?: memory.sorts[id]
        ?: (ItemSort.Name to false)
    try {
        // On refresh the cached grid size is passed, so 150 loaded items reload 150 rather than
        // one page.
        loadLibraryContent(
            loaded = if (refresh) grids[id]?.items?.size ?: 0 else 0,
            id = id,
            sort = sort,
            unwatched = unwatched,
            view = view,
        )
        Log.i("Library loaded in %d ms", SystemClock.elapsedRealtime() - startedAt)
    } catch (failure: CancellationException) {
        // Rethrown so cancellation is never reported as a content error.
        throw failure
    } catch (failure: Exception) {
        Log.w(failure, "Library content failed")
        // The error shows only for the selected view with no content, so existing content stays
        // visible.
        if (_state.value.selected == id && contents[id] == null) {
            _state.update { it.copy(contentError = failure.message ?: failure.toString()) }
        }
    }
}
