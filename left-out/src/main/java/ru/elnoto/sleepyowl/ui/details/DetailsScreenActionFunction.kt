/*
 * Wraps a receiver and a numeric selector into one zero-argument callable, so a screen can pass a
 * single action object instead of a lambda per button. The constructor records the receiver and
 * selector. invoke casts the receiver to the type that selector implies and runs that action,
 * usually a view-model call or an atomic update of a view model's state flow. The state updates
 * use compareAndSet loops over the current value, so concurrent writers cannot overwrite each
 * other's change.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.lifecycle.ViewModelKt
import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda1`
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.AwaitKt
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.ui.BrowseScreensLambda2
import ru.elnoto.sleepyowl.ui.library.LibraryContent
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.login.LoginState
import ru.elnoto.sleepyowl.ui.login.LoginViewModel
import ru.elnoto.sleepyowl.ui.search.SearchState
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesModel
import ru.elnoto.sleepyowl.ui.series.SeriesState
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesViewModelToggleFavorite2
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

// Bound function references for screen actions; classId selects the target action.
class DetailsScreenActionFunction : FunctionReferenceImpl, Function0<Any?> {
    /**
     * Selects the branch in invoke. The receiver must have the type that branch casts to, or
     * invoke throws ClassCastException.
     */
    val classId: Byte

    /**
     * The reflection metadata given to the superclass names only two targets:
     * SettingsViewModel.loadLanguages when classId is 10, and PlaybackSession.togglePlayPause for
     * any other id. invoke dispatches on classId alone.
     */
    constructor(receiver: Any?, classId: Byte) : super(
        0, receiver,
        if (classId.toInt() == 10) SettingsViewModel::class.java else PlaybackSession::class.java,
        if (classId.toInt() == 10) "loadLanguages" else "togglePlayPause",
        if (classId.toInt() == 10) "loadLanguages()V" else "togglePlayPause()V", 0) {
        this.classId = classId
    }

    /**
     * Lets the caller supply every reflection field itself, for actions the short constructor does
     * not describe.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        classId: Byte
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.classId = classId
    }

    override fun invoke(): Any? {
        val receiver = this.receiver
        return when (classId.toInt()) {
            // Branches 0 and 2 both call DetailsViewModel.toggle with the same argument shape.
            // They differ only in the selector numbers and in the last argument of the completion
            // object.
            0 -> {
                val item = receiver as DetailsViewModel
                val loader = BrowseScreensLambda2(17)
                val context = `CombinedContext$$ExternalSyntheticLambda1`(19)
                item.toggle(loader, context, DetailsViewModelTogglePlayed3(item,
                        null, 1))
                Unit
            }
            // The only branch that returns something other than Unit: the provider's data.
            1 -> (receiver as TextContextMenuDataProvider).data()
            2 -> {
                val item = receiver as DetailsViewModel
                val loader = BrowseScreensLambda2(16)
                val context = `CombinedContext$$ExternalSyntheticLambda1`(18)
                item.toggle(loader, context, DetailsViewModelTogglePlayed3(item,
                        null, 0))
                Unit
            }
            // Does nothing until content has loaded. Otherwise it restarts the grid for the same
            // library and sort with the unwatched filter inverted, so true becomes false.
            3 -> {
                val model = receiver as LibraryViewModel
                val content: LibraryContent? = (model._state.value as LibraryState).content
                if (content != null) {
                    model.restartGrid(content.libraryId, content.sort, !content.unwatched)
                }
                Unit
            }
            // Retries until compareAndSet succeeds, so the copy always comes from the value
            // actually replaced.
            4 -> {
                val flow = (receiver as LoginViewModel)._state
                while (true) {
                    val value = flow.value
                    if (flow.compareAndSet(value, LoginState.`copy$default`(value as LoginState, null, null, false,
                                    false, null, null, null, null, null, false, null, null, 32687))) {
                        break
                    }
                }
                Unit
            }
            5 -> {
                (receiver as PlaybackSession).togglePlayPause()
                Unit
            }
            6 -> {
                (receiver as SearchViewModel).backspace()
                Unit
            }
            7 -> {
                (receiver as SearchViewModel).setQuery("")
                Unit
            }
            8 -> {
                // Flips the latin flag: a state with latin false is replaced by a copy with latin
                // true, and the write is retried if the flow changed between read and write.
                val flow = (receiver as SearchViewModel)._state
                do {
                    val current = flow.value
                    val state = current as SearchState
                } while (!flow.compareAndSet(current,
                                SearchState.`copy$default`(state, null, !state.latin, null, null, null, false, null, 125)))
                Unit
            }
            9 -> {
                val model = receiver as SeriesViewModel
                val flow = model._state
                val item: SeriesModel? = (flow.value as SeriesState).item
                if (item != null) {
                    // The new flag comes from the first read and is reused on every retry. Each
                    // retry re-reads only the state and its item to copy.
                    val favorite = !item.favorite
                    do {
                        val current = flow.value
                        val state = current as SeriesState
                        val stateItem = state.item
                    } while (!flow.compareAndSet(current,
                                    SeriesState.`copy$default`(state, null,
                                            if (stateItem != null) SeriesModel.`copy$default`(stateItem, favorite) else null,
                                            null, null, null, null, null, null, null, 1019)))
                    // Persisting starts after the optimistic state change, in the view model's
                    // scope, with the same favorite value the state received.
                    AwaitKt.`launch$default`(ViewModelKt.getViewModelScope(model), null,
                            SeriesViewModelToggleFavorite2(model, favorite, null, 0), 3)
                }
                Unit
            }
            else -> {
                (receiver as SettingsViewModel).loadLanguages()
                Unit
            }
        }
    }
}
