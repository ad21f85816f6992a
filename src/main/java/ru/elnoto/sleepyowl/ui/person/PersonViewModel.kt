/*
 * Loads a person's details and filmography from the library repository and publishes them as one
 * PersonState through a StateFlow. The view model loads once when it is built and loads again each
 * time the session cache emits an invalidation. Each load fetches the details alongside the
 * filmography, folds episodes into their series, builds posters and refills targets so that a
 * click resolves to an item. A failure shows an error only while the state still shows loading.
 */
package ru.elnoto.sleepyowl.ui.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

class PersonViewModel(
    private val personId: UUID,
    private val library: LibraryRepository,
    private val cards: CardMapper,
    cache: SessionCache,
) : ViewModel() {

    /**
     * Starts as loading so that a failed first load can put up the error, while a failed reload
     * leaves earlier data on screen.
     */
    private val _state = MutableStateFlow(PersonState(loading = true))
    val state: StateFlow<PersonState> = _state.asStateFlow()

    /**
     * Keyed by poster key; it is written on Dispatchers.Default inside buildPersonCredits.
     */
    val targets = ConcurrentHashMap<String, ItemSummary>()

    init {
        viewModelScope.launch { load() }
        // Runs in its own coroutine because collecting invalidations stays suspended for as long
        // as the flow keeps going.
        viewModelScope.launch { refreshFromCache(cache, ::load) }
    }

    private suspend fun load() {
        try {
            coroutineScope {
                // If either fetch throws, coroutineScope cancels the other fetch and the exception
                // reaches the catch below.
                val detailD = async { library.person(personId) }
                val filmo = library.filmography(personId)
                // Ids of the series listed directly; episodes of these series are dropped as
                // duplicates.
                val parents = filmo.filter { it.kind == ItemKind.Series }.mapTo(HashSet()) { it.id }
                // Episodes are listed only through their series: drop those without a
                // series or whose series is already present, then keep one entry per series.
                val cleaned = filmo
                    .filter { it.kind != ItemKind.Episode || (it.seriesId != null && it.seriesId !in parents) }
                    .distinctBy { if (it.kind == ItemKind.Episode) it.seriesId else it.id }
                val detail = detailD.await()
                val credits = withContext(Dispatchers.Default) { buildPersonCredits(cleaned, targets) }
                val movies = cleaned.count { it.kind == ItemKind.Movie }
                // Everything that is not a movie counts here, including the episodes that were
                // kept to stand for their series.
                val series = cleaned.size - movies
                val name = detail.name
                // For example, "Анна Мария Петрова" gives "АМ", and a blank name gives an empty
                // string.
                val initial = name.split(' ').filter(String::isNotBlank).take(2)
                    .joinToString("") { it.take(1).uppercase() }

                // Stays null only when both counts are zero, which selects the fallback text
                // below.
                var summary: String? = null
                if (movies > 0) summary = "$movies ${plural(movies, "фильм", "фильма", "фильмов")}"
                if (series > 0) {
                    val seriesNoun = "$series ${plural(series, "сериал", "сериала", "сериалов")}"
                    summary = if (summary == null) seriesNoun else "$summary · $seriesNoun"
                }
                _state.value = PersonState(
                    loading = false,
                    name = name,
                    letters = initial,
                    photo = cards.image(detail.image, 64f, 64f),
                    summary = summary ?: "На сервере нет фильмов с этим человеком",
                    items = credits,
                )
            }
        } catch (c: CancellationException) {
            // Rethrown so that cancelling the scope ends the load and is not reported as a
            // failure.
            throw c
        } catch (e: Exception) {
            Log.w(e, "Person failed")
            if (_state.value.loading) _state.value = PersonState(loading = false, error = e.message ?: e.toString())
        }
    }

    /**
     * Filmography posters, tagged "Фильм" or "Сериал" with the year; an episode stands for its
     * show. [targets] is refilled with each poster's item, so a click opens what was shown.
     */
    private fun buildPersonCredits(items: List<ItemSummary>, targets: MutableMap<String, ItemSummary>): List<PosterModel> {
        // If two items share a key, the later item wins.
        val posters = items.map { item -> cards.kindPoster("person", item).also { targets[it.key] = item } }
        // Entries of an earlier load that are no longer listed are dropped.
        targets.keys.retainAll(posters.mapTo(HashSet()) { it.key })
        return posters
    }
}

/** Reruns [reload] each time the session cache drops watch state. */
internal suspend fun refreshFromCache(cache: SessionCache, reload: suspend () -> Unit) {
    // Each reload finishes before the next invalidation is collected.
    cache.invalidations.collect { reload() }
}
