/*
 * Restart block that re-runs Panel with its captured title, icon, wide flag and content, ignoring
 * the flags argument.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

class PanelLambda(
    private val title: String,
    private val icon: Long,
    private val wide: Boolean,
    private val content: ComposableLambdaImpl,
    private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // The stored changed value gets bit 0 set before updateChangedFlags, so 2 becomes 3.
        Panel(
            title = title,
            icon = icon,
            wide = wide,
            content = content,
            composer = composer,
            changed = Updater.updateChangedFlags(changed or 1)
        )
    }
}
