/*
 * Restart callback for the icon composable. When invoked, it calls GridKt.Icon_sW7UJKQ again with
 * the captured arguments, with the lowest changed bit forced on, and ignores the incoming flags.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class IconsLambda3(
    val icon: AppIcon,
    val color: Long,
    val modifier: Modifier,
    val strokeWidth: Float,
    val changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {
    val defaults: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, flags: Int) {
        GridKt.Icon_sW7UJKQ(icon, color, modifier, strokeWidth, composer, Updater.updateChangedFlags(changed or 1), defaults)
    }
}
