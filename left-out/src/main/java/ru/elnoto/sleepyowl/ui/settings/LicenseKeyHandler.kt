/*
 * Turns key presses into animated scrolls of a lazy list. Vertical D-pad keys move by the small
 * step, and horizontal D-pad, page and channel keys move by a whole page. A key-down the handler
 * knows returns true to mark it handled; any other event returns false.
 */
package ru.elnoto.sleepyowl.ui.settings

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LicenseKeyHandler(
    private val step: Float,
    private val page: Float,
    private val scope: CoroutineScope,
    private val list: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Key-up events return false here, so each press scrolls only once.
        if (event.type != KeyEventType.KeyDown) return false
        // The local step hides the field; for example, with step 40 and page 600, PAGE_UP gives
        // -600 and scrolls back.
        val step = when (native.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> +this.step
            AndroidKeyEvent.KEYCODE_DPAD_UP -> -this.step
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT, AndroidKeyEvent.KEYCODE_PAGE_DOWN,
            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> +page
            AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_PAGE_UP,
            AndroidKeyEvent.KEYCODE_CHANNEL_UP -> -page
            else -> return false
        }
        // The suspending animation runs in the given scope, so the key result returns before the
        // scroll ends.
        scope.launch { list.animateScrollBy(step, spring()) }
        return true
    }
}
