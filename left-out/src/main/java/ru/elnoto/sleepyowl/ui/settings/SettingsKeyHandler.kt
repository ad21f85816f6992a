/*
 * Handles a right-arrow key-down while focus rests on a section that is not the open one: the
 * handler opens that section, moves focus right and consumes the event. Every other event returns
 * false.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsKeyHandler(
    private val scope: CoroutineScope,
    private val focused: MutableState<Section?>,
    private val section: MutableState<Section?>,
    private val focusManager: FocusManager,
) : Function1<KeyEvent, Boolean> {
    // Вправо с раздела, отличного от открытого: открываем его и передаём фокус правой панели.
    override fun invoke(event: KeyEvent): Boolean {
        // Null when nothing is focused, or when the focused section is already open. In that case
        // the right arrow is not consumed here.
        val target = focused.value?.takeIf { it != section.value }
        if (target != null && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
            section.value = target
            scope.launch { focusManager.moveFocus(FocusDirection.Right) }
            // Only the key-down is consumed. The matching key-up returns false.
            return true
        }
        return false
    }
}
