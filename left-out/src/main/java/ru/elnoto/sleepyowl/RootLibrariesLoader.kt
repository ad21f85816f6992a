/*
 * Holds suspend helpers that screens run inside coroutines. Some build data: navigation rail
 * entries, home library rows and their totals, a reachable address for a server found on the local
 * network, and search result groups. Others drive Compose and flow machinery: lifecycle-bound
 * recomposition, animating to a target, finishing a debounced stream, and applying sharing
 * commands. The rail loader caches its list on the activity, keyed by account. The search builder
 * writes each card's navigation target into the model's targets map while building the groups.
 */
package ru.elnoto.sleepyowl

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.NO_VALUE
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.internal.DONE
import kotlinx.coroutines.flow.internal.NULL
import ru.elnoto.sleepyowl.core.data.HomeRepository
import ru.elnoto.sleepyowl.core.data.LibraryRow
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.core.data.model.itemKinds
import ru.elnoto.sleepyowl.core.jellyfin.LocalServerDiscovery
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.search.PersonCardModel
import ru.elnoto.sleepyowl.ui.search.SearchGroup
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.shell.RailLibrary
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Builds the navigation rail's library entries and remembers them for [account].
 * A failed load yields an empty list.
 */
private suspend fun ProduceStateScope<List<RailLibrary>>.RootLibrariesLoader(activity: MainActivity, account: String) {
    // Both a thrown failure and a null result become an empty list, so the rail shows no libraries
    // instead of failing.
    val views = runCatching { activity.libraryRepository.views() }.getOrNull() ?: emptyList()
    value = views.map { library ->
        // Library type order: movies, then TV shows, everything else falls back to the generic icon.
        val icon = when (library.type.ordinal) {
            0 -> AppIcon.Film
            1 -> AppIcon.Tv
            else -> AppIcon.Library
        }
        RailLibrary(library.id, library.name, icon)
    }
    // The cached list is paired with the account it was loaded for, so it is never mistaken for
    // another account's libraries.
    activity.railLibraries = Pair(account, value)
}

/**
 * Animates [animatable] to [target] unless it is already heading there, then reports the
 * settled value to the current finished listener.
 */
private suspend fun <T, V : AnimationVector> animateToTarget(
    target: T,
    animatable: Animatable<T, V>,
    animationSpec: State<AnimationSpec<T>>,
    finishedListener: State<((T) -> Unit)?>,
) {
    // Calling animateTo again for the same target would restart the animation. When the target is
    // unchanged, the call returns here and the listener is not called.
    if (target == animatable.targetValue) return
    // The spec and listener are read through State at call time, so the latest ones apply. If a
    // newer animateTo interrupts this one, it throws cancellation and the listener is skipped.
    animatable.animateTo(target, animationSpec.value)
    finishedListener.value?.invoke(animatable.value)
}

/**
 * Runs [recomposer] until it is cancelled and always detaches [observer] from [owner]'s lifecycle afterwards.
 */
private suspend fun runLifecycleAwareRecomposer(
    durationScale: MotionDurationScaleImpl?,
    recomposer: Recomposer,
    owner: LifecycleOwner,
    observer: LifecycleObserver,
) {
    // The scope must be set before the next call, because runRecomposeAndApplyChanges suspends
    // until the recomposer stops.
    durationScale?.coroutineScope = CoroutineScope(recomposer.effectCoroutineContext)
    try {
        recomposer.runRecomposeAndApplyChanges()
    } finally {
        // The removal sits in finally, so it also happens when the recomposition loop is
        // cancelled.
        owner.lifecycle.removeObserver(observer)
    }
}

/**
 * Runs block on the main-immediate dispatcher each time the lifecycle reaches state, and cancels
 * it when the lifecycle drops below that state. The call returns only once the lifecycle is
 * destroyed.
 */
private suspend fun repeatOnLifecycleOnMain(
    lifecycle: LifecycleRegistry,
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit,
) {
    withContext(Dispatchers.Main.immediate) {
        lifecycle.repeatOnLifecycle(state, block)
    }
}

/**
 * Stores each received value in [lastValue]; when the channel closes normally, emits the
 * pending value (if any) to [downstream] and marks the stream as done.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> handleDebouncedResult(
    result: ChannelResult<Any?>,
    lastValue: Ref.ObjectRef<Any?>,
    downstream: FlowCollector<T>,
) {
    result
        .onSuccess { lastValue.element = it }
        .onFailure {
            // A channel closed with a cause rethrows it. A normal close has a null cause and goes
            // on to flush the pending value.
            it?.let { cause -> throw cause }
            val element = lastValue.element
            if (element != null) {
                // Null means nothing is pending, so a real null value is held as the NULL marker.
                // If the last value was null, NULL is stored and null is emitted here.
                downstream.emit((if (element === NULL) null else element) as T)
            }
            // Clearing the pending value to DONE also prevents it from being emitted a second
            // time.
            lastValue.element = DONE
        }
}

/**
 * Applies one sharing command to shared. START collects upstream into shared for as long as
 * upstream runs, STOP leaves the replay cache as it is, and the reset command either empties the
 * cache or puts initialValue back.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> handleSharingCommand(
    command: SharingCommand,
    upstream: Flow<T>,
    shared: MutableSharedFlow<T>,
    initialValue: Any?,
) {
    when (command) {
        SharingCommand.START -> upstream.collect(shared)
        SharingCommand.STOP -> {}
        SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> {
            // NO_VALUE means no initial value was supplied, so the cache is cleared instead of
            // being refilled.
            if (initialValue === NO_VALUE) {
                shared.resetReplayCache()
            } else {
                shared.tryEmit(initialValue as T)
            }
        }
    }
}

/** Refreshes the row's total item count, keeping the previous total when counting fails. */
private suspend fun withLibraryTotal(repository: HomeRepository, row: LibraryRow): LibraryRow {
    val library = repository.library
    // A thrown failure and a null count both fall back to the old total. For example, a previous
    // total of 12 stays 12 when counting throws.
    val total = try {
        library.count(ItemQuery(row.library.id, row.library.itemKinds))
    } catch (e: Throwable) { null } ?: row.total
    return LibraryRow(row.library, row.items, total)
}

/**
 * Builds a row from the view's latest items and the precomputed counts. A view missing from counts
 * gets a null total.
 */
private suspend fun loadLibraryRow(repository: HomeRepository, view: LibraryView, counts: Map<UUID, Int>): LibraryRow {
    val latest = repository.library.latest(view.id)
    return LibraryRow(view, latest, counts[view.id])
}

/**
 * Finds the discovered server with [serverId] and returns the first of its addresses that
 * answers with the same id, or null if none does.
 */
private suspend fun findServerUrl(serverId: String, fetchServerId: suspend (String) -> Any?): String? {
    // When no discovered reply carries this id, null is returned without probing any address.
    val reply = LocalServerDiscovery.discover(serverId).find { candidate -> candidate.id == serverId } ?: return null
    val urls = listOfNotNull(reply.lanUrl, reply.advertisedUrl?.takeIf { url -> url.startsWith("http://") }).distinct()
    val iterator = urls.iterator()
    while (iterator.hasNext()) {
        val url = iterator.next()
        // Probes run on the IO dispatcher, one after another, and the first matching address wins.
        // A reply that is null or not equal to serverId never matches.
        val answeredId = withContext(Dispatchers.IO) { fetchServerId(url) }
        if (answeredId == serverId) return url
    }
    return null
}

/**
 * Turns per-library search hits and the found people into search groups, registering a
 * navigation target for every card.
 */
private suspend fun buildSearchGroups(
    model: SearchViewModel,
    libraryResults: List<Pair<LibraryView, List<ItemSummary>>>,
    people: Deferred<List<Person>>,
): List<SearchGroup> {
    val cards = model.cards
    val targets = model.targets
    // Libraries with no hits are dropped, so no empty group is shown.
    val groups = libraryResults.filter { (_, items) -> items.isNotEmpty() }.map { (library, items) ->
        val groupKey = "s/${library.id}"
        val posters = items.map { item ->
            targets[cards.key(groupKey, item)] = cards.target(item)
            cards.poster(groupKey, item)
        }
        SearchGroup(groupKey, library.name, posters, emptyList())
    }
    // people is awaited only after the library groups are built, so that search can run alongside.
    // An empty result adds no people group.
    val peopleGroup = people.await().takeIf { found -> found.isNotEmpty() }?.map { person ->
        val cardKey = "s/people/${person.id}"
        targets[cardKey] = Screen.Person(person.id)
        val name = person.name
        // The filter removes the empty pieces left by repeated spaces, so first() always has a
        // character. For example, "ab  cd ef" gives "AC".
        val words = name.split(' ').filter { word -> word.isNotBlank() }.take(2)
        val initials = words.joinToString(separator = "") { word -> word.first().uppercase() }
        val image = cards.image(person.image, 80f, 80f)
        PersonCardModel(cardKey, name, initials, image)
    }?.let { SearchGroup("s/people", "Люди", emptyList(), it) }
    // The people group always comes after the library groups.
    return groups + listOfNotNull(peopleGroup)
}

/**
 * Returns at most 40 hits for the library, paired with its view so the group can be keyed and
 * named from it.
 */
private suspend fun searchLibrary(model: SearchViewModel, query: String, view: LibraryView) =
    Pair(view, model.library.search(query, view, 40))
