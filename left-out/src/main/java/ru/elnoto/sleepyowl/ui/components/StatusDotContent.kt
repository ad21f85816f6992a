/*
 * Stores the arguments of a StatusDot call and calls StatusDot again with them on a given
 * composer, so the same call can be repeated later.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private class StatusDotContent(
    private val color: Color,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val alpha: Float,
    private val changed: Int,
) : Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, unused: Int) {
        StatusDot(
            color = color,
            enabled = enabled,
            modifier = modifier,
            alpha = alpha,
            composer = composer,
            `$changed` = updateChangedFlags(changed or 0x1),
        )
    }

}
