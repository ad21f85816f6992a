/*
 * Combines three zero-argument settings click handlers in one class: each public constructor fixes
 * classId to 0, 1 or 2 and stores its differing inputs in the untyped arg and extra fields. invoke
 * casts them back and runs the chosen branch. Handlers 0 and 2 use state as a Boolean busy flag,
 * while handler 1 uses it as a pending confirmation key.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.foundation.`MagnifierNode$onAttach$1`
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import coil3.`RealImageLoader$execute$2`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.search.SearchViewModelOpen1

class SettingsScreenLambda1 private constructor(
    private val classId: Byte,
    private val scope: CoroutineScope,
    private val state: MutableState<Any?>,
    private val model: SettingsViewModel,
    private val arg: Any,
    private val extra: Any
) : Function0<Any?> {

    constructor(scope: CoroutineScope, state: MutableState<Any?>, model: SettingsViewModel, account: Account, function: () -> Unit) : this(
        classId = 0,
        scope = scope,
        state = state,
        model = model,
        arg = account,
        extra = function
    )

    constructor(account: Account, model: SettingsViewModel, scope: CoroutineScope, state: MutableState<Any?>, focus: ScreenFocus) : this(
        classId = 1,
        scope = scope,
        state = state,
        model = model,
        arg = account,
        extra = focus
    )

    constructor(scope: CoroutineScope, state: MutableState<Any?>, state1: MutableState<Any?>, model: SettingsViewModel, function: () -> Unit) : this(
        classId = 2,
        scope = scope,
        state = state,
        model = model,
        arg = state1,
        extra = function
    )

    override fun invoke(): Any? = when (this.classId.toInt()) {
        0 -> {
            val account = arg as Account
            val function = extra as () -> Unit
            // state must hold a non-null Boolean or the cast throws; this handler never resets the
            // flag to false, so every later call does nothing.
            if (!(state.value as Boolean)) {
                state.value = true
                scope.launch(block = `RealImageLoader$execute$2`(model, account, function, null, 17))
            }
            Unit
        }
        1 -> {
            val account = arg as Account
            val focus = extra as ScreenFocus
            // Two-step confirmation: for account id "a1" the first call stores "forget/a1", and a
            // second call for the same account clears it and launches both jobs; a call for
            // another account only replaces the pending key.
            if ((state.value as String?) != "forget/" + account.id) {
                state.value = "forget/" + account.id
            } else {
                state.value = null
                val id = account.id
                // This job runs in the view model's scope, not in the composition scope passed in.
                model.viewModelScope.launch(block = SearchViewModelOpen1(model, id, null, 3))
                scope.launch(block = `MagnifierNode$onAttach$1`(focus, null, 2))
            }
            Unit
        }
        else -> {
            val state1 = arg as MutableState<Any?>
            val function = extra as () -> Unit
            if (!(state.value as Boolean)) {
                // The first call only arms the "logout" key in state1; the next call sets the busy
                // flag before launching, so a third call is ignored.
                if ((state1.value as String?) != "logout") {
                    state1.value = "logout"
                } else {
                    state.value = true
                    scope.launch(block = SearchViewModelOpen1(model, function, null, 2))
                }
            }
            Unit
        }
    }
}
