/*
 * Wraps playerUiScrub as a two-Int function object, forwarding both arguments together with the
 * held UI state and mutable state.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.MutableState

class PlayerUiOnKeyScrub(
    @JvmField val ui: PlayerUiState,
    @JvmField val stateDelegate: MutableState<Any?>
): Function2<Int, Int, Unit> {
    override fun invoke(first: Int, second: Int) {
        playerUiScrub(
            ui,
            stateDelegate,
            first,
            second
        )
    }
}
