/*
 * Fetches favorites for every library concurrently in load(), keeps them in byLibrary and turns
 * them into FavoritesState in publish(). A fetch runs once at start and again on each
 * invalidation, keeping the current selection, while select() only republishes the cached
 * byLibrary without fetching. publish() builds cards on Dispatchers.Default, and each card also
 * records its navigation target in targets.
 */
package ru.elnoto.sleepyowl.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

/**
 * Favorites grouped by source library and toggled with library filters. Re-fetches whenever
 * [SessionCache.invalidations] emits.
 */
class FavoritesViewModel(
    private val library: LibraryRepository,
    private val watch: WatchRepository,
    private val cache: SessionCache,
    private val cards: CardMapper,
) : ViewModel() {
    /**
     * Starts in the loading state until the first publish or failure.
     */
    private val _state = MutableStateFlow(FavoritesState())
    val state: StateFlow<FavoritesState> = _state.asStateFlow()

    /**
     * Written by load() and read by publish(), which does all filtering and counting from it.
     */
    private var byLibrary: List<Pair<LibraryView, List<ItemSummary>>> = emptyList()
    /**
     * Filled while cards are built off the main thread in publish(), hence a concurrent map.
     */
    val targets = ConcurrentHashMap<String, Screen>()

    init {
        // Initial fetch.
        viewModelScope.launch { load() }
        // Refetches on every emission for as long as viewModelScope lives.
        viewModelScope.launch { cache.invalidations.collect { load() } }
    }

    private suspend fun load() {
        try {
            byLibrary =
                coroutineScope {
                    // views() holds only the video libraries.
                    library.views()
                        .map { l ->
                            async {
                                // Libraries are fetched in parallel, and awaitAll keeps the
                                // views() order; if one fails, coroutineScope cancels the others
                                // and the exception reaches the catch below.
                                l to
                                    watch.favorites(l)
                            }
                        }
                        .awaitAll()
                }
            // Reuses the current selection, so a reload keeps the chosen library if it still has
            // favorites.
            publish(_state.value.selected)
        } catch (c: CancellationException) {
            // Rethrown so cancellation of viewModelScope stops the coroutine instead of being
            // shown as an error.
            throw c
        } catch (e: Exception) {
            Log.w(e, "Favourites failed")
            // Only a failure before anything is shown becomes an error state; later failures leave
            // the existing content in place.
            if (_state.value.loading) _state.value = FavoritesState(loading = false, error = e.message ?: e.toString())
        }
    }

    /** Shows the favorites of the filter's library, or of every library for “Всё”. */
    fun select(filter: FavoriteFilter) {
        // Works from the already loaded byLibrary, with no new request.
        viewModelScope.launch { publish(filter.libraryId) }
    }

    private suspend fun publish(selected: UUID?) {
        val nonEmpty = byLibrary.filter { it.second.isNotEmpty() }
        // A selected library that has no favorites anymore falls back to “Всё”.
        val selectedLibrary = selected?.takeIf { s -> nonEmpty.any { it.first.id == s } }
        val total = nonEmpty.sumOf { it.second.size }
        // Items without a year sort as 0, ahead of dated ones.
        val shown = nonEmpty.filter { selectedLibrary == null || it.first.id == selectedLibrary }.flatMap { it.second }.sortedBy { it.year ?: 0 }
        // Cards are built off the main thread.
        val items =
            withContext(Dispatchers.Default) {
                shown.map { card(it) }
            }
        val filters =
            buildList {
                add(FavoriteFilter("fav/all", null, "Всё", total))
                // Empty libraries get no chip; with A=2, B=0 and C=3 the chips are Всё(5), A(2)
                // and C(3).
                nonEmpty.forEach { (lib, list) -> add(FavoriteFilter("fav/${lib.id}", lib.id, lib.name, list.size)) }
            }
        // The state is replaced whole, which also clears any earlier error.
        _state.update {
            FavoritesState(
                loading = false,
                total = "$total ${total.plural("тайтл", "тайтла", "тайтлов")}",
                filters = filters,
                selected = selectedLibrary,
                items = items,
            )
        }
    }

    // A favorite's poster, registered with the screen it opens.
    private fun card(item: ItemSummary): PosterModel {
        // Stores the screen this item opens under its "fav" key, for lookup from targets.
        targets[cards.key("fav", item)] = cards.target(item)
        return cards.poster("fav", item)
    }
}
