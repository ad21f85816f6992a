/*
 * Replays DetailsScreenKt.Actions with its captured model, focus, view model, callback and
 * modifier each time it is invoked with a composer.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import kotlin.Function1
import kotlin.Function2
import kotlin.Unit
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class `DetailsScreenKt$$ExternalSyntheticLambda22` private constructor(
    private val model: DetailsModel,
    private val focus: ScreenFocus,
    private val viewModel: DetailsViewModel,
    private val function: Function1<Any?, Any?>,
    private val modifier: Modifier,
    private val flags: Short,
) : Function2<Any?, Any?, Any?> {

    /**
     * The flags are kept as a Short, so only the low 16 bits of i survive. For example, 0x10003 is
     * stored as 3.
     */
    constructor(
        model: DetailsModel,
        focus: ScreenFocus,
        viewModel: DetailsViewModel,
        function: Function1<Any?, Any?>,
        modifier: Modifier,
        i: Int,
    ) : this(model, focus, viewModel, function, modifier, i.toShort())

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Widens the stored flags back to Int and sets the lowest bit before passing them through
        // Updater.updateChangedFlags. p2 is ignored.
        val updateChangedFlags = Updater.updateChangedFlags(flags.toInt() or 1)
        DetailsScreenKt.Actions(model, focus, viewModel, function, modifier, composer, updateChangedFlags)
        return Unit
    }
}
