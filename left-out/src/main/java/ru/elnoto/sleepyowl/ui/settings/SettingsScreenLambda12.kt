/*
 * Adapts a Note call to a two-argument function: invoke takes the composer from p1, ignores p2,
 * and forwards the captured text, modifier, color and defaultMask, with changedFlags given its
 * lowest bit before Updater.updateChangedFlags.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class SettingsScreenLambda12(
    private val text: String,
    private val modifier: Modifier,
    private val color: Long,
    private val changedFlags: Int,
    private val defaultMask: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val element = p1 as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(changedFlags or 1)
        Note(text, modifier, color, element, updateChangedFlags, defaultMask)
        return Unit
    }
}
