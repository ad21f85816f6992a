/*
 * Callback that puts the given TextInputState into editing mode. Every classId value sets editing
 * to true.
 */
package ru.elnoto.sleepyowl.ui.login

import ru.elnoto.sleepyowl.ui.components.TextInputState

class SetEditingLambda(
    private val state: TextInputState,
    private val classId: Byte
) : () -> Unit {
    override fun invoke() {
        when(classId.toInt()) {
            0 -> {state.editing = true}
            else -> {state.editing = true}
        }
    }
}
