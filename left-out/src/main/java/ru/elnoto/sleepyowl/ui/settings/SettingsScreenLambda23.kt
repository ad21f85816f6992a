/*
 * Click handler that writes the captured section into state when invoked; both classId branches
 * make the same assignment, so the result does not depend on which byte is passed.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.MutableState

class SettingsScreenLambda23(
    private val section: Section,
    private val state: MutableState<Any?>,
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? = when (this.classId.toInt()) {
        0 -> {
            state.value = section
            Unit
        }
        else -> {
            state.value = section
            Unit
        }
    }
}
