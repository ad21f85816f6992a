/*
 * Backs the search screen. Key and text input edit the query in a state flow. Each change cancels
 * any pending search, waits 350 ms, then searches every library view and people in parallel and
 * maps the hits into groups. The shared targets map links card keys to screens: mapResults and
 * mapRecent fill it, and open reads it. History entries and recent items are loaded into the same
 * state when the model is created.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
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
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SearchHistory
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

class SearchViewModel(private val library: LibraryRepository, val history: SearchHistory, private val cards: CardMapper) :
    ViewModel() {
    private val _state = MutableStateFlow(SearchState())
    val state = _state.asStateFlow()
    /**
     * Maps card key to screen. It is concurrent because mapping writes it on Dispatchers.Default
     * while open reads it. Nothing here removes entries, so keys from earlier searches still
     * resolve.
     */
    private val targets = ConcurrentHashMap<String, Screen>()

    /**
     * Holds the pending debounce-and-search. Cancelling it on each new query means only the latest
     * query writes results.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // Mirrors the history into state for the life of viewModelScope.
            history.entries.collect { entries -> _state.update { it.copy(recentQueries = entries) } }
        }
        viewModelScope.launch { loadRecent() }
    }

    private suspend fun loadRecent() {
        // Keeps at most 8 items. On failure, the error is logged and recentItems stays as it was.
        runCatching { library.latest().take(8) }
            .onSuccess { recent ->
                val mapped = withContext(Dispatchers.Default) { mapRecent(recent, targets, cards) }
                _state.update { it.copy(recentItems = mapped) }
            }
            .onFailure { Log.w(it, "Recent items failed") }
    }

    /**
     * Goes through setQuery, so the 60-character cap and the debounce apply to typed text too.
     */
    fun type(value: String) = setQuery(_state.value.query + value)

    fun backspace() = setQuery(_state.value.query.dropLast(1))

    /**
     * Locale.ROOT keeps lowercasing the same regardless of device language.
     */
    fun onKey(char: Char) = type(char.toString().lowercase(Locale.ROOT))

    fun onSpace() = type(" ")

    fun clear() = setQuery("")

    fun toggleLayout() = _state.update { it.copy(latin = !it.latin) }

    /**
     * Types what a hardware keyboard or the remote's digit keys send; the D-pad and other keys
     * pass on to focus.
     */
    fun onPreviewKey(event: KeyEvent): Boolean {
        // Only key-down events are handled. Key-up returns false and passes on.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Backspace) {
            backspace()
            return true
        }
        val char = event.utf16CodePoint.toChar()
        // Keys that produce no letter, digit or space, such as the D-pad, return false so focus
        // handling gets them.
        if (!char.isLetterOrDigit() && char != ' ') return false
        if (char == ' ') onSpace() else onKey(char)
        return true
    }

    /**
     * Opens the screen behind a card key. Opening a found result keeps its query in the history;
     * recent items open without one.
     */
    fun open(key: String, onOpen: (Screen) -> Unit) {
        val query = _state.value.query
        // Results are non-null only for a non-blank query. Recent-item keys start with "recent",
        // so opening them adds nothing to history.
        if (_state.value.results != null && !key.startsWith("recent")) {
            viewModelScope.launch { addToHistory(query) }
        }
        // A key missing from targets opens nothing.
        targets[key]?.let(onOpen)
    }

    fun setQuery(value: String) {
        // Input is capped at 60 characters. If the capped value equals the current query, nothing
        // happens and no search restarts.
        val query = value.take(60)
        if (query == _state.value.query) return
        // Cancelling before the blank branch stops a pending search from later overwriting the
        // cleared state.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(query = query, results = null, searching = false, error = null) }
            return
        }
        // The previous results stay visible while searching is true, until the new ones replace
        // them.
        _state.update { it.copy(query = query, searching = true) }
        searchJob = viewModelScope.launch {
            // Typing again within 350 ms cancels this job through setQuery. The trimmed query is
            // searched, so "cat " searches "cat", while state keeps the spaces.
            delay(350)
            search(query.trim())
        }
    }

    private suspend fun search(query: String) {
        try {
            // If any view search or the people search throws, the other child searches are
            // cancelled and the exception reaches the catch below.
            val mapped = coroutineScope {
                val people = async { searchPeople(query) }
                val found = library.views().map { view -> async { searchView(view, query) } }.awaitAll()
                withContext(Dispatchers.Default) { mapResults(found, people.await()) }
            }
            _state.update { it.copy(results = mapped, searching = false, error = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(error, "Search failed")
            // An empty list rather than null marks a finished search. The message falls back to
            // toString when the exception has none.
            _state.update { it.copy(results = emptyList(), searching = false, error = error.message ?: error.toString()) }
        }
    }

    /**
     * Each view returns at most 40 hits, and people are also capped at 40.
     */
    private suspend fun searchView(view: LibraryView, query: String) = Pair(view, library.search(query, view, 40))

    private suspend fun searchPeople(query: String) = library.searchPeople(query, 40)

    /**
     * Turns per-library search hits and the found people into search groups, registering a
     * navigation target for every card.
     */
    private fun mapResults(libraryResults: List<Pair<LibraryView, List<ItemSummary>>>, people: List<Person>): List<SearchGroup> {
        // Views with no hits are dropped. Prefixing card keys with "s/<view id>" keeps the same
        // item distinct across views.
        val groups = libraryResults.filter { (_, items) -> items.isNotEmpty() }.map { (library, items) ->
            val groupKey = "s/${library.id}"
            val posters = items.map { item ->
                targets[cards.key(groupKey, item)] = cards.target(item)
                cards.poster(groupKey, item)
            }
            SearchGroup(groupKey, library.name, posters, emptyList())
        }
        // The people group always comes last.
        val peopleGroup = people.takeIf { found -> found.isNotEmpty() }?.map { person ->
            val cardKey = "s/people/${person.id}"
            targets[cardKey] = Screen.Person(person.id)
            val name = person.name
            // Takes the first letters of up to two non-blank words. "ab  cd ef" gives "AC", and an
            // empty name gives "".
            val words = name.split(' ').filter { word -> word.isNotBlank() }.take(2)
            val initials = words.joinToString(separator = "") { word -> word.first().uppercase() }
            val image = cards.image(person.image, 80f, 80f)
            PersonCardModel(cardKey, name, initials, image)
        }?.let { SearchGroup("s/people", "Люди", emptyList(), it) }
        // Library groups keep the order that views() returned.
        return groups + listOfNotNull(peopleGroup)
    }

}

/** Recent item posters under the "recent" key prefix, each registered with its open target. */
private fun mapRecent(recent: List<ItemSummary>, targets: MutableMap<String, Screen>, cards: CardMapper): List<PosterModel> =
    recent.map { item ->
        targets[cards.key("recent", item)] = cards.target(item)
        cards.poster("recent", item)
    }
