/*
 * Stores the player state, upcoming episode, skippable part, item id, back callback and a Boolean
 * state, and hands them all to back when invoked.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.MutableState
import java.util.UUID

class PlayerBackAction(
    val st: PlayerUiState,
    val nextEpisode: NextEpisode?,
    val item: Skippable?,
    val itemId: UUID?,
    val onBack: () -> Unit,
    val state: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        back(st, nextEpisode, item, itemId, onBack, state)
    }
}
