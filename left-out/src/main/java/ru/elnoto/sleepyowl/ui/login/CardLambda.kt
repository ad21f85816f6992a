/*
 * Re-runs one of two card composables with the captured click handler and modifier. It has the
 * shape of a restart block that takes a composer and flags, and classId picks which card it draws.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class CardLambda(
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    // Not stored: the restart call always uses fixed flags.
    changed: Int,
    private val classId: Byte
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // classId 0 draws AddServerCard, and any other value draws PanelCloseButton. The incoming
        // flags are ignored, and both branches pass updateChangedFlags(1).
        when(classId.toInt()) {
            0 -> ru.elnoto.sleepyowl.ui.login.AddServerCard(
                onClick = onClick,
                modifier = modifier,
                composer = composer,
                changed = Updater.updateChangedFlags(1)
            )
            else -> ru.elnoto.sleepyowl.ui.player.PanelCloseButton(
                onClick = onClick,
                modifier = modifier,
                composer = composer,
                changed = Updater.updateChangedFlags(1)
            )
        }
    }
}
