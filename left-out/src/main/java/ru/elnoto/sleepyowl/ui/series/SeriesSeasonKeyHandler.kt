/*
 * Moves focus between season chips, episode cards and the "play" key on D-pad presses. Each
 * handler consumes DPAD_DOWN, the chip handler also consumes DPAD_UP, and all other keys return
 * false so they pass on. Each move runs in the coroutine scope through moveFocus, which is given a
 * list state, an item index and a focus key.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.collections.getOrNull
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

private class SeriesSeasonKeyHandler(
    private val seasonIndex: Int,
    private val item: SeriesModel,
    private val chipsRow: LazyListState,
    private val scope: CoroutineScope,
    private val focus: ScreenFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) =
        when {
            isDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, it) -> {
                item.seasons.getOrNull(seasonIndex)?.let {
                    scope.launch { moveFocus(chipsRow, seasonIndex, focus, it.key) }
                }
                // The key counts as handled even when seasonIndex has no season and nothing is
                // launched.
                true
            }
            else -> false
        }
}

private class SeriesChipKeyHandler(
    private val item: SeriesModel,
    private val seasonIndex: Int,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val focus: ScreenFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) =
        when {
            isDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, it) -> {
                // seasons is indexed directly, so seasonIndex must be in range; only the episode
                // lookup tolerates a missing target.
                val target = item.seasons[seasonIndex].target
                item.episodes.getOrNull(target)?.let { episode ->
                    scope.launch { moveFocus(listState, episode.rowIndex, focus, episode.key) }
                }
                true
            }
            isDown(android.view.KeyEvent.KEYCODE_DPAD_UP, it) -> {
                scope.launch { moveFocus(null, 0, focus, "play") }
                true
            }
            else -> false
        }
}
