/*
 * Lets callbacks write into one shared MutableState, with classId choosing how the argument
 * becomes the stored value. A Boolean or IntSize is stored as is, a successful image load stores
 * true, and a focus change stores whether the node is focused. Id 9 reads the state instead of
 * writing it, showing a graphics layer fully or hiding it.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImagePainter

class ShellStateSetter(
    private val state: MutableState<Any?>,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> state.value = p1 as Boolean
            4 -> state.value = p1 as IntSize
            5 -> {
                // The cast means any painter state other than Success throws instead of storing
                // true.
                p1 as AsyncImagePainter.State.Success
                state.value = true
            }
            // This branch expects the state to hold a Boolean, as written by ids 0 and 5.
            9 -> (p1 as ReusableGraphicsLayerScope).alpha = if (state.value as Boolean) 1f else 0f
            // all other ids are focus change callbacks
            else -> state.value = (p1 as FocusStateImpl).isFocused
        }
        return Unit
    }
}
