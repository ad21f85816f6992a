/*
 * A ViewModel for a library browsing screen: it loads the list of libraries, picks one, and shows
 * that library's content with a paged poster grid. Repository results go into two per-library
 * maps, `contents` and `grids`, and from there into `_state`, which the UI observes. `restartGrid`
 * resets a grid, `loadPage` appends a page, and `publishGrid` turns the grid's summaries into
 * posters on the selected content. `load` and `focusLibrary` each cancel their previous job before
 * starting a new one. A new page job starts only when the grid is restarted or when `loadMore`'s
 * collector finds no active page job. When the cache reports an invalidation, the selected library
 * is loaded again with force.
 */
package ru.elnoto.sleepyowl.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.itemKinds
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.model.CardMapper
import ru.elnoto.sleepyowl.ui.theme.AppColors

class LibraryViewModel(
    session: JellyfinSession,
    internal val library: LibraryRepository,
    internal val watch: WatchRepository,
    private val cache: SessionCache,
    internal val cards: CardMapper,
    internal val memory: LibraryMemory,
) : ViewModel() {
    /**
     * Holds the whole screen state. Assigning `value` replaces the state, and `update` copies it
     * field by field.
     */
    internal val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    val sortChips =
        listOf(
            SortChip("sort/name", ItemSort.Name, "А–Я"),
            SortChip("sort/added", ItemSort.DateAdded, "Добавлено"),
            SortChip("sort/year", ItemSort.Year, "Год"),
            SortChip("sort/rating", ItemSort.Rating, "Рейтинг"),
        )

    /**
     * Read once at construction. It keys the remembered library in `memory.libraries`.
     */
    internal val account = session.requireSession().accountId
    internal var views: List<LibraryView> = emptyList()
    /**
     * Per-library caches. `contents` is what gets shown, and `grids` keeps the raw summaries with
     * their paging state; `publishGrid` builds the posters in `contents` from `grids`.
     */
    internal val contents = HashMap<UUID, LibraryContent>()
    internal val grids = HashMap<UUID, Grid>()
    /**
     * Concurrent because `gridPoster` writes to it from `Dispatchers.Default`.
     */
    val targets = ConcurrentHashMap<String, Screen>()
    private var loadJob: Job? = null
    private var pageJob: Job? = null
    private var selectJob: Job? = null

    init {
        viewModelScope.launch {
            loadViews()
        }
        viewModelScope.launch {
            // Each invalidation forces a reload of the selected library. When nothing is selected,
            // it is ignored.
            cache.invalidations.collect {
                val selected = _state.value.selected ?: return@collect
                load(selected, force = true)
            }
        }
    }

    private suspend fun loadViews() {
        try {
            views = library.views()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a load error.
            throw e
        } catch (e: Exception) {
            Log.w(e, "Libraries failed")
            // Replaces the whole state, so the screen is left with no tiles, only the error.
            _state.value = LibraryState(loading = false, error = e.message ?: e.toString())
            return
        }
        // Prefer the library remembered for this account while it still exists.
        val remembered = memory.libraries[account]
        val selected =
            remembered?.takeIf { id -> views.any { it.id == id } }
                ?: views.firstOrNull()?.id
        // Dot colours cycle by position. For example, the fifth library (index 4) gets
        // `TILE_DOTS[4 % 3]`, the second colour.
        val tiles =
            views.mapIndexed { index, view ->
                LibraryTile(
                    "tile/${view.id}",
                    view.id,
                    view.name,
                    null,
                    TILE_DOTS[index % TILE_DOTS.size],
                    emptyList(),
                )
            }
        // The tiles and selection are published before `load` runs, so that `load`'s `update`
        // copies them in.
        _state.value = LibraryState(loading = false, tiles = tiles, selected = selected)
        if (selected != null) {
            load(selected, force = false)
        }
        // Stats load in parallel, one per library. A failed count leaves that tile without stats.
        for (view in views) {
            viewModelScope.launch {
                loadTileStats(this@LibraryViewModel, view)
            }
        }
    }

    /**
     * A library id not found in `views` falls back to movies and series.
     */
    private fun kinds(libraryId: UUID): Set<ItemKind> =
        views.firstOrNull { it.id == libraryId }?.itemKinds
            ?: setOf(ItemKind.Movie, ItemKind.Series)

    fun load(libraryId: UUID, force: Boolean) {
        // Only the latest selection may write the state; an earlier load still running is
        // cancelled.
        loadJob?.cancel()
        loadJob =
            viewModelScope.launch {
                memory.libraries[account] = libraryId
                // Shows the cached content at once, or null if the library has none yet.
                _state.update { it.copy(selected = libraryId, content = contents[libraryId]) }
                // Without force, a library that already has its content only re-shows it. The
                // count and first page are not fetched again. (A load cancelled while building the
                // content leaves a grid without content: that one loads again.)
                if (!force && contents[libraryId] != null) return@launch
                loadLibrary(libraryId, force)
            }
    }

    /** Selects the focused library after a pause, so quickly passing tiles loads nothing. */
    fun focusLibrary(libraryId: UUID) {
        selectJob?.cancel()
        selectJob = viewModelScope.launch { focusLibraryDelayed(libraryId) }
    }

    fun onSortChip(chip: SortChip) {
        // Keeps the current unwatched filter and only changes the sort.
        val content = _state.value.content ?: return
        restartGrid(content.libraryId, chip.sort, content.unwatched)
    }

    fun toggleUnwatched() {
        // With no content loaded there is nothing to restart.
        val content = _state.value.content ?: return
        restartGrid(content.libraryId, content.sort, !content.unwatched)
    }

    /** Loads the next page whenever the grid's last visible item comes near the loaded end. */
    suspend fun loadMore(grid: LazyGridState) {
        // Emits a pair of "near the end" and the total count. Because the total is part of the
        // pair, the same "near end" flag emits again once a page grows the list. For example, with
        // 60 items and last visible index 50, 50 >= 60 - 12 gives true. An empty grid gives 0 >=
        // -12, which is also true.
        snapshotFlow {
            val info = grid.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            (last >= info.totalItemsCount - LOAD_AHEAD) to info.totalItemsCount
        }.distinctUntilChanged().collect(PageRefreshCollector())
    }

    internal fun countQuery(
        libraryId: UUID,
        unwatchedOnly: Boolean,
    ) = ItemQuery(libraryId, kinds(libraryId), unplayedOnly = unwatchedOnly)

    internal suspend fun fetchGrid(
        libraryId: UUID,
        sort: ItemSort,
        unwatched: Boolean,
        start: Int,
        limit: Int,
    ): List<ItemSummary> {
        // Everything but the alphabetical order is shown newest / highest first.
        val query = ItemQuery(libraryId, kinds(libraryId), sort, sort != ItemSort.Name, unwatched)
        return library.items(query, start, limit).items
    }

    internal fun gridPoster(
        libraryId: UUID,
        summary: ItemSummary,
    ): PosterModel {
        // The same row key is used for both the card key and the poster, so a key in `targets`
        // matches a poster's row.
        val row = "$libraryId/all"
        val key = cards.key(row, summary)
        targets[key] = cards.target(summary)
        val model = cards.poster(row, summary)
        if (summary.kind != ItemKind.Series) return model
        // The season count is added only when `childCount` is above zero. If both seasons and
        // rating are missing, the caption becomes null instead of an empty string.
        val seasons =
            summary.childCount
                ?.takeIf { it > 0 }
                ?.let { "$it ${plural(it, "сезон", "сезона", "сезонов")}" }
        // The `%.1f` format uses the default locale. A rating of 7.84 becomes "★ 7.8", and the
        // decimal separator can be a comma.
        val rating = summary.communityRating?.let { "★ %.1f".format(it) }
        val subtitle = listOfNotNull(seasons, rating).joinToString(" · ")
        return model.copy(caption = subtitle.ifEmpty { null })
    }

    private suspend fun publishGrid(libraryId: UUID) {
        val grid = grids[libraryId] ?: return
        // Posters are built off the main thread. `contents` is read afterwards, and if the entry
        // is gone, nothing is published.
        val posters = withContext(Dispatchers.Default) { grid.items.map { gridPoster(libraryId, it) } }
        val content = contents[libraryId] ?: return
        val updated = content.copy(grid = posters, gridComplete = grid.complete)
        contents[libraryId] = updated
        // A library that is no longer selected keeps the update only in `contents`.
        if (_state.value.selected == libraryId) {
            _state.update { it.copy(content = updated) }
        }
    }

    fun restartGrid(
        libraryId: UUID,
        sort: ItemSort,
        unwatched: Boolean,
    ) {
        // Remembers this library's sort and filter. The running page job is cancelled so that a
        // page fetched for the old order is not appended.
        memory.sorts[libraryId] = sort to unwatched
        pageJob?.cancel()
        val grid = Grid(sort, unwatched, emptyList(), false)
        grids[libraryId] = grid
        // The library's content is changed only if it exists; `loadLibrary` is the one that builds
        // it.
        contents[libraryId]?.let { contents[libraryId] = it.copy(sort = sort, unwatched = unwatched, grid = emptyList(), gridComplete = false) }
        _state.update { it.copy(content = contents[libraryId]) }
        pageJob = viewModelScope.launch { loadGridPage(libraryId, sort, unwatched, grid) }
    }

    // Appends the next page after the items the grid already holds.
    internal suspend fun loadPage(
        libraryId: UUID,
        grid: Grid,
    ) {
        // The offset is the number of items already held. For example, after 60 items a page of 23
        // gives 83 items, and the grid is marked complete because 23 < 60.
        val page = fetchGrid(libraryId, grid.sort, grid.unwatched, grid.items.size, PAGE_SIZE)
        grids[libraryId] = Grid(grid.sort, grid.unwatched, grid.items + page, page.size < PAGE_SIZE)
        publishGrid(libraryId)
    }

    internal class Grid(
        val sort: ItemSort,
        val unwatched: Boolean,
        val items: List<ItemSummary>,
        val complete: Boolean,
    )

    // Loads the next page of the selected grid once the first value signals it.
    private inner class PageRefreshCollector : FlowCollector<Pair<Boolean, *>> {
        override suspend fun emit(value: Pair<Boolean, *>) {
            // When the grid is not near the end, nothing happens.
            if (!value.first) return
            val selected = _state.value.selected ?: return
            val grid = grids[selected] ?: return
            // Skipped when every page is loaded, or when a page, such as one started by
            // `restartGrid`, is still running.
            if (grid.complete || pageJob?.isActive == true) return
            pageJob = viewModelScope.launch { loadGridPage(selected, grid.sort, grid.unwatched, grid) }
        }
    }

    private companion object {
        /**
         * Used both as the page limit and as the test for completeness: a page shorter than this
         * ends the grid.
         */
        const val PAGE_SIZE = 60

        // The next page starts loading while this many items are still below the last visible one.
        const val LOAD_AHEAD = 12

        val TILE_DOTS = listOf(AppColors.Blue, Color(0xFFB39DDB), AppColors.Pink)
    }
}
