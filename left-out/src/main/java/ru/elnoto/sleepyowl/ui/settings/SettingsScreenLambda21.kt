/*
 * Calls OtherAccount again with the captured account, selection flag, switch and forget callbacks,
 * focus and modifier, using the composer from p1 and ignoring p2. The flags it passes on come from
 * Updater.updateChangedFlags(1).
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class SettingsScreenLambda21(
    private val account: Account,
    private val selected: Boolean,
    private val onSwitch: () -> Unit,
    private val onForget: () -> Unit,
    private val focus: ScreenFocus,
    private val modifier: Modifier,
    changedFlags: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val element = p1 as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(1)
        OtherAccount(account, selected, onSwitch, onForget, focus, modifier, element, updateChangedFlags)
        return Unit
    }
}
