/*
 * Calls Label with the captured text and modifier. The two flag values are stored at construction
 * and passed on at each invoke.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class SearchLabelLambda(
    val text: String,
    val modifier: Modifier,
    changed: Int,
    defaults: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * Narrowing to Byte keeps only the low eight bits, so a value of 300 is stored as 44.
     */
    val flags: Byte = changed.toByte()
    val other_: Byte = defaults.toByte()

    // The incoming changed value is ignored; the captured flags are forwarded instead.
    override fun invoke(composer: Composer?, changed: Int?) {
        val changedFlags = Updater.updateChangedFlags(flags.toInt() or 1)
        Label(
            text,
            modifier,
            composer,
            changedFlags,
            other_.toInt()
        )
    }
}
