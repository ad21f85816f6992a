/*
 * Takes a focus callback value and writes it into one field of the shared PlayerUiState, with
 * classId choosing the field. Values 0 and 2 expect a Boolean, 1 and unlisted values expect a
 * FocusStateImpl, and 3 expects FocusProperties, whose down target is set to the play/pause
 * target. A value of another type makes the cast throw ClassCastException.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusStateImpl

// classId selects which focus flag of the player state is updated.
class FocusStateHandler(
    val state: PlayerUiState,
    val classId: Byte,
) : (Any?) -> Unit {
    override operator fun invoke(p1: Any?) {
        when (classId.toInt()) {
            0 -> {
                state.promptFocused = p1 as Boolean
            }
            1 -> {
                val focusState = p1 as FocusStateImpl
                state.hasFocus = focusState.hasFocus
            }
            2 -> {
                state.skipFocused = p1 as Boolean
            }
            3 -> {
                val it = p1 as FocusProperties
                it.down = state.playPause
            }
            else -> {
                val focusState = p1 as FocusStateImpl
                state.timelineFocused = focusState.isFocused
            }
        }
    }
}
