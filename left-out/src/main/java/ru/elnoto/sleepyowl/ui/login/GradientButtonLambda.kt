/*
 * Restart block that re-runs GradientButton with the captured arguments. It uses the stored
 * changed and defaults values and ignores the flags argument.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class GradientButtonLambda(
    private val changed: Int,
    private val defaults: Int,
    private val modifier: Modifier,
    private val text: String,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // ORing in 1 sets bit 0 of the stored flags, so 4 becomes 5 and 5 stays 5, before
        // updateChangedFlags adjusts them.
        ru.elnoto.sleepyowl.ui.login.GradientButton(
            changed = Updater.updateChangedFlags(changed or 1),
            defaults = defaults,
            composer = composer,
            modifier = modifier,
            text = text,
            onClick = onClick,
            enabled = enabled
        )
    }
}
