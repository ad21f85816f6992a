/*
 * Replays DetailsScreenKt.OptionRow_8V94_ZQ with its captured label, value, options, selection,
 * focus and callback each time it is invoked with a composer.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import kotlin.Function1
import kotlin.Function2
import kotlin.Unit
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class `DetailsScreenKt$$ExternalSyntheticLambda2`(
    private val label: String,
    private val value: Long,
    private val options: List<*>,
    private val selected: Int?,
    private val focus: ScreenFocus,
    private val onSelect: Function1<Any?, Any?>,
    private val flags: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Sets the lowest bit of the captured flags before passing them through
        // Updater.updateChangedFlags. p2 is ignored.
        val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
        DetailsScreenKt.OptionRow_8V94_ZQ(label, value, options, selected, focus, onSelect, composer, updateChangedFlags)
        return Unit
    }
}
