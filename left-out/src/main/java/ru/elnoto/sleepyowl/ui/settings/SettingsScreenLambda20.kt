/*
 * Calls Choices again with the captured title, options, selected value, focus and onSelect, using
 * the composer passed as p1 and ignoring p2; changedFlags gets its lowest bit set before it goes
 * through Updater.updateChangedFlags.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class SettingsScreenLambda20(
    private val title: String,
    private val options: List<Any?>,
    private val selected: Any?,
    private val focus: ScreenFocus,
    private val onSelect: (Any) -> Unit,
    private val changedFlags: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(changedFlags or 1)
        Choices(title, options, selected, focus, onSelect, composer, updateChangedFlags)
        return Unit
    }
}
