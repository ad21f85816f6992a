/*
 * Wraps one of three composable bodies so that callers can hold it as a plain function of composer
 * and change flags. Each public constructor captures its arguments in a closure and passes it to
 * the private constructor, and invoke hands the composer and flags to that closure. The three
 * bodies draw the activity root for a tab, a padded horizontal row of series items, and a column
 * of other accounts with forget actions.
 */
package ru.elnoto.sleepyowl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.search.SearchScreenKtLambda21
import ru.elnoto.sleepyowl.ui.series.SeriesModel
import ru.elnoto.sleepyowl.ui.settings.AccountsState
import ru.elnoto.sleepyowl.ui.settings.OtherAccount
import ru.elnoto.sleepyowl.ui.settings.SettingsScreenKtLambda1
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel
import ru.elnoto.sleepyowl.ui.shell.ShellKtLambda6
import ru.elnoto.sleepyowl.ui.shell.Tab

/**
 * The primary constructor is private, so every instance holds a body built by one of the three
 * argument sets below.
 */
class MainActivityLambda18 private constructor(
    private val content: @Composable () -> Unit
) : (Composer, Int) -> Unit {

    // [changed] is not used.
    @Suppress("UNUSED_PARAMETER")
    constructor(
        mainActivity: MainActivity, tab: Tab, onOpenSeries: (String) -> Unit,
        onOpenEpisode: (String) -> Unit, onOpenAuthor: (String) -> Unit,
        onOpenSearch: () -> Unit, onOpenSettings: () -> Unit, changed: Int
    ) : this({
        // Passes the tab and the navigation callbacks straight to MainActivity.Root and keeps no
        // state of its own.
        mainActivity.Root(tab, onOpenSeries, onOpenEpisode, onOpenAuthor, onOpenSearch, onOpenSettings)
    })

    constructor(
        modifier: Modifier, state: LazyListState, model: SeriesModel, onItemSelected: (String) -> Unit,
        focus: ScreenFocus, key: String, onItemFocused: (String) -> Unit
    ) : this({
        LazyRow(
            modifier = modifier,
            state = state,
            contentPadding = PaddingValues(horizontal = 60.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = remember(model, onItemSelected, focus, key, onItemFocused) {
                // This is keyed on all five captured values, so the row content object is kept
                // across recompositions and rebuilt only when one of them changes.
                SearchScreenKtLambda21(model, onItemSelected, focus, key, onItemFocused)
            }
        )
    })

    constructor(
        scope: CoroutineScope, model: SettingsViewModel, onForgotten: () -> Unit, focus: ScreenFocus,
        accounts: MutableState<AccountsState>, focusedKey: MutableState<String>, forgetState: MutableState<Any?>
    ) : this({
        // Rows appear only for accounts.value.others, 10 dp apart. Reading the state value here
        // makes the column recompose when the list changes.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (account in accounts.value.others) {
                // A row counts as focused when the shared focusedKey matches its forget key. For
                // example, account id 7 gives "forget/7".
                val isFocused = focusedKey.value == "forget/" + account.id
                // Both handlers are remembered by their place in the loop and are rebuilt when any
                // of their listed keys changes.
                val onForget = remember(scope, model, account, onForgotten) {
                    SettingsScreenKtLambda1(scope, forgetState, model, account, onForgotten)
                }
                // This handler gets focusedKey, the same state that is given to the focus modifier
                // below.
                val onForgetRequest = remember(account, model, scope, focus) {
                    SettingsScreenKtLambda1(account, model, scope, focusedKey, focus)
                }
                // The key is built exactly like the one tested for isFocused, so the focus
                // callback and the focus check agree.
                val forgetKey = "forget/" + account.id
                OtherAccount(
                    account, isFocused, onForget, onForgetRequest, focus,
                    Modifier.onFocusChanged(ShellKtLambda6(forgetKey, focusedKey, 6))
                )
            }
        }
    })

    /**
     * Hands the caller's composer and change flags through unchanged, adding no group or state.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // At runtime a composable lambda takes the composer and the change flags as extra arguments.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

}
