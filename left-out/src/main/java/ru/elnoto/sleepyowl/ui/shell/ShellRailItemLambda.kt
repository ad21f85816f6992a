/*
 * Stores the arguments of one RailItem call and replays them with the composer passed to invoke.
 * The flags come from tabCount with bit 0 set, and the changed argument is ignored.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ru.elnoto.sleepyowl.ui.components.AppIcon

class ShellRailItemLambda(
    private val label: String,
    private val icon: AppIcon,
    private val selected: Boolean,
    private val progress: State<Float>,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val railMaxWidth: Dp,
    private val tabCount: Int,
    railWidthPx: Int,
) : Function2<GapComposer, Int, Unit> {
    // stored narrowed to a byte
    private val railWidthPx: Byte = railWidthPx.toByte()

    /**
     * railWidthPx is widened back to Int. Any value outside -128..127 was already wrapped by
     * toByte, so 200 arrives as -56.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        RailItem(label, icon, selected, progress, onClick, modifier, railMaxWidth, composer, Updater.updateChangedFlags(tabCount or 1), railWidthPx.toInt())
    }
}
