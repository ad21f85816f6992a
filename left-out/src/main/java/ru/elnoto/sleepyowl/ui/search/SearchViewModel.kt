package ru.elnoto.sleepyowl.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SearchHistory
import ru.elnoto.sleepyowl.ui.model.CardMapper

class SearchViewModel(private val library: LibraryRepository, val history: SearchHistory, private val cards: CardMapper) :
    ViewModel() {
    private val _state = MutableStateFlow(SearchState())
    val state = _state.asStateFlow()
    private val targets = ConcurrentHashMap<Int, TraktOpenTarget>()

    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            history.entries.collect { entries -> _state.update { it.copy(history = entries) } }
        }
        viewModelScope.launch { loadRecent() }
    }

    private suspend fun loadRecent() {
        runCatching { library.latest().take(8) }
            .onSuccess { recent ->
                val mapped = withContext(Dispatchers.Default) { mapRecent(recent, targets, cards) }
                _state.update { it.copy(recent = mapped) }
            }
            .onFailure { Log.write(5, it, "Recent items failed") }
    }

    fun type(value: String) = setQuery(_state.value.query + value)

    fun backspace() = setQuery(_state.value.query.dropLast(1))

    fun setQuery(value: String) {
        // Caps the query at 60 characters, so typing past the cap yields the same query and the
        // check below returns early.
        val query = value.take(60)
        if (query == _state.value.query) return
        // Cancel before the blank check so a pending search cannot overwrite the cleared state.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(query = query, results = null, pending = false, error = null) }
            return
        }
        _state.update { it.copy(query = query, pending = true) }
        searchJob = viewModelScope.launch {
            // Debounce: each keystroke cancels the previous job during this wait, so only a query
            // left unchanged for 350 ms is searched.
            delay(350)
            search(query.trim())
        }
    }

    private suspend fun search(query: String) {
        try {
            // If any view search or the external search throws, the other child searches are
            // cancelled and the exception reaches the catch below.
            val mapped = coroutineScope {
                val external = async { searchExternal(query) }
                val found = library.views().map { view -> async { searchView(view, query) } }.awaitAll()
                withContext(Dispatchers.Default) { mapResults(found, external.await()) }
            }
            _state.update { it.copy(results = mapped, pending = false, error = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.write(5, error, "Search failed")
            // Falls back to toString() when the exception has no message.
            _state.update { it.copy(results = emptyList(), pending = false, error = error.message ?: error.toString()) }
        }
    }

}
