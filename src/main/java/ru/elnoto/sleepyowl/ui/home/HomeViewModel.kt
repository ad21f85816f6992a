package ru.elnoto.sleepyowl.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.HomeRepository
import ru.elnoto.sleepyowl.core.data.HomeSnapshot
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.WideModel
import ru.elnoto.sleepyowl.ui.model.CardMapper

/** Home screen: loads from the repository, builds the cards off the main thread and logs the time to first show. */
class HomeViewModel(private val home: HomeRepository, private val cards: CardMapper) : ViewModel() {
    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()

    // Open targets of the cards from the last emitted state.
    var targets: Map<String, Screen> = emptyMap()
        private set

    init {
        // Start time for the "Home shown" log; only the first emission is logged.
        val startedAt = System.nanoTime()
        // Read and cleared only inside the collector, so the timing line is written once per view
        // model.
        var first = true
        viewModelScope.launch {
            // home.load() is called once per view model; its flow emits the shown snapshot, then
            // each refresh.
            // Inside flow { }, so a load that fails at once reaches the catch below too.
            flow { emitAll(home.load()) }
                .map { build(it) }.flowOn(Dispatchers.Default) // card build → background dispatcher
                .catch { t ->
                    Log.w(t, "Home load failed")
                    // On failure the screen gets an error-only state; toString() covers exceptions
                    // with no message. Targets keep their previous value.
                    _state.value = HomeState(loading = false, error = t.message ?: t.toString())
                }
                .collect { (shown, targetsById) ->
                    if (first) Log.i("Home shown in %d ms", (System.nanoTime() - startedAt) / 1_000_000)
                    first = false
                    // Targets are set before the state is published, so anything reacting to the
                    // new state finds the matching targets.
                    targets = targetsById
                    _state.value = shown
                }
        }
    }

    /** Opens the screen behind a continue card; a card with no target opens nothing. */
    fun openWideItem(item: WideModel, onItemClick: (Screen) -> Unit) {
        targets[item.key]?.let(onItemClick)
    }

    // Turns one repository snapshot into the screen state and the open targets of its cards.
    private fun build(snapshot: HomeSnapshot): Pair<HomeState, Map<String, Screen>> {
        val state = snapshot.toState(cards)
        return state to snapshot.targets(cards)
    }
}
