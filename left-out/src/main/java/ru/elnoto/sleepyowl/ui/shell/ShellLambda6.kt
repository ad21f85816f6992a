/*
 * Turns focus changes and string keys into state updates and navigation. Each instance stores two
 * captured values and a classId, and invoke casts first, second and its argument to the types of
 * the branch chosen by that id, so the values passed to the constructor must match that branch.
 * The focus branches read a FocusState. The keyed branches look a String up in a view model's
 * targets map and hand any Screen found to the captured function. Invoke returns Unit in every
 * branch.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.AnchoredScrollBring
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.home.HomeViewModel
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.search.SearchViewModelOpen

// One callback class shared by several shell handlers; classId selects the behaviour.
@Suppress("UNCHECKED_CAST")
class ShellLambda6 : (Any?) -> Any? {
    val classId: Byte
    val second: Any?
    val first: Any?

    constructor(model: ViewModel, function: Function1<*, *>, classId: Byte) {
        this.classId = classId
        // Stores the view model as second and the function as first, the reverse of the argument
        // order; branches 3 to 5 cast them that way.
        this.second = model
        this.first = function
    }

    override fun invoke(o: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val function = first as (Any?) -> Any?
                val state = second as MutableState<Boolean>
                val focusState = o as FocusState
                // hasFocus is also true when a child holds focus. The same value goes to the state
                // and then to the captured function.
                state.value = focusState.hasFocus
                function(focusState.hasFocus)
            }
            1 -> {
                // The ref's element must hold the focused element's LayoutCoordinates; while it is
                // null nothing scrolls.
                val objectRef = first as Ref.ObjectRef<*>
                val anchoredScroll = second as AnchoredScroll
                val focusState = o as FocusState
                if (focusState.hasFocus) {
                    val element = objectRef.element as LayoutCoordinates?
                    if (element != null) {
                        var viewport: LayoutCoordinates? = anchoredScroll.viewport
                        if (viewport != null) {
                            if (!viewport.isAttached) {
                                // A detached viewport can't measure its children, so it counts as
                                // absent and no scroll is started.
                                viewport = null
                            }
                            if (viewport != null && element.isAttached) {
                                // These bounds are in the viewport's own coordinates, so a
                                // negative top or a bottom beyond the viewport height means the
                                // element is clipped.
                                val boundsInRoot = viewport.localBoundingBoxOf(element, false)
                                val top = boundsInRoot.top
                                // Only scroll when the focused element is outside the visible viewport
                                if (!(top >= 0.0f) || !(boundsInRoot.bottom <= viewport.size.height)) {
                                    // This is the distance that puts the element's top at
                                    // anchorPx. For example, a top of 420 px with anchorPx 96
                                    // gives a delta of 324.
                                    val delta = top - anchoredScroll.anchorPx
                                    // Cancels any scroll still running so that only the latest
                                    // focus change drives the scroll.
                                    anchoredScroll.job?.cancel()
                                    anchoredScroll.job = anchoredScroll.scope.launch(block = AnchoredScrollBring(anchoredScroll, delta, null))
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                val screenFocus = first as ScreenFocus
                val str = second as String
                val focusState = o as FocusState
                // Uses isFocused, so the key is recorded only when this node itself takes focus,
                // not when a child does.
                if (focusState.isFocused) {
                    screenFocus.setLastKey(str)
                }
            }
            3 -> {
                val homeViewModel = second as HomeViewModel
                val function1 = first as (Any?) -> Any?
                val key = o as String
                // An unknown key yields no Screen, and then nothing happens.
                val screen = homeViewModel.targets[key] as Screen?
                if (screen != null) {
                    function1(screen)
                }
            }
            4 -> {
                val libraryViewModel = second as LibraryViewModel
                val function12 = first as (Any?) -> Any?
                val key = o as String
                val screen2 = libraryViewModel.targets[key] as Screen?
                if (screen2 != null) {
                    function12(screen2)
                }
            }
            5 -> {
                val searchViewModel = second as SearchViewModel
                val function13 = first as (Any?) -> Any?
                val str2 = o as String
                // The query is read here and passed to the launched block, which gets its value at
                // the moment of the click.
                val query = searchViewModel._state.value.query
                // When a search has results, picking any entry whose key does not start with
                // "recent" first launches SearchViewModelOpen with the query, then navigates.
                if (searchViewModel._state.value.results != null && !str2.startsWith("recent")) {
                    searchViewModel.viewModelScope.launch(block = SearchViewModelOpen(searchViewModel, query, null))
                }
                val screen3 = searchViewModel.targets[str2] as Screen?
                if (screen3 != null) {
                    function13(screen3)
                }
            }
            6 -> {
                val str = first as String
                val mutableState = second as MutableState<String?>
                val focusState = o as FocusState
                // Clears the shared key only if it still names this node, so a key already written
                // by another node that gained focus is kept.
                if (!focusState.isFocused && mutableState.value == str) {
                    mutableState.value = null
                }
            }
            else -> {
                val function0 = first as () -> Any?
                val mutableState = second as MutableState<Boolean>
                val focusState = o as FocusState
                // Records isFocused and calls the action on every callback where the node is
                // focused.
                mutableState.value = focusState.isFocused
                if (focusState.isFocused) {
                    function0()
                }
            }
        }
        return Unit
    }

    /**
     * Stores first and second in argument order; callers must pass the types the chosen branch
     * casts to.
     */
    constructor(first: Any?, second: Any?, classId: Byte) {
        this.classId = classId
        this.first = first
        this.second = second
    }
}
