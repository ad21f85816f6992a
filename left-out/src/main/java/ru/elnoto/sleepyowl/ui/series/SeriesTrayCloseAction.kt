/*
 * Closes the tray, then returns focus to the tracks button once the closed state has had a frame
 * to take effect.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SeriesTrayCloseAction(
    private val scope: CoroutineScope,
    private val trayOpen: MutableState<Boolean>,
    private val tracksButton: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        trayOpen.value = false
        scope.launch {
            // Wait one frame, then request focus on the tracks button.
            withFrameNanos { it }
            // runCatching discards any exception from requestFocus, such as when the button's
            // requester is not attached, so a failed request is ignored.
            runCatching { tracksButton.requestFocus() }
        }
    }
}
