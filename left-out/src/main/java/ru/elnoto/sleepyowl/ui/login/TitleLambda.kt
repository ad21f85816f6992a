/*
 * Restart block that re-runs Title with its stored title, content lambda, icon and defaults. The
 * content lambda is passed as Title's modifier argument.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

class TitleLambda(
    private val title: String,
    private val content: @Composable () -> Unit,
    private val icon: Int,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Bit 0 is set on the stored changed value before updateChangedFlags, so 0 becomes 1 and 6
        // becomes 7.
        Title(
            title = title,
            modifier = content,
            icon = icon,
            composer = composer,
            changed = Updater.updateChangedFlags(changed or 1),
            defaults = defaults
        )
    }
}
