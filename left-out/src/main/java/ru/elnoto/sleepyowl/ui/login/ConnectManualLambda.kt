/*
 * Click callback that reads the state's current text when it is called and passes it to the
 * model's connectManual, whatever classId holds.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.MutableState

class ConnectManualLambda(
    private val model: LoginViewModel,
    private val state: MutableState<String>,
    private val classId: Byte
) : () -> Unit {
    override fun invoke() {
        when(classId.toInt()) {
            0 -> model.connectManual(state.value)
            else -> model.connectManual(state.value)
        }
    }
}
