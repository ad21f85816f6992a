/*
 * One focus callback type that serves three call sites, chosen by classId. Two of them set
 * FocusProperties from a TextInputState, and the third reacts to a FocusState change.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import ru.elnoto.sleepyowl.ui.components.TextInputState

class FocusLambda(
    private val state: TextInputState,
    private val classId: Byte
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when(classId.toInt()) {
            0 -> {(value as FocusProperties).apply { right = state.frame } }
            1 -> {(value as FocusProperties).apply { canFocus = state.editing } }
            else -> {
                (value as FocusState).let {
                    // Losing focus ends editing. The check on state.editing means nothing is
                    // written when editing is already false.
                    if (!it.isFocused && state.editing) {
                        state.editing = false
                    }
                }
            }
        }
    }
}
