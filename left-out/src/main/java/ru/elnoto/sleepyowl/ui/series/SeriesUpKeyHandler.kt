/*
 * Handles DPAD_UP from the episodes by moving focus to the chip of the season that holds the
 * selected episode.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.collections.getOrNull
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

private class SeriesUpKeyHandler(
    private val item: SeriesModel,
    private val selection: SeriesSelection,
    private val chipsRow: LazyListState,
    private val scope: CoroutineScope,
    private val focus: ScreenFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) = isDown(android.view.KeyEvent.KEYCODE_DPAD_UP, it).also { handled ->
        if (!handled) return@also
        // coerceIn clamps the stored episode into range: with 10 episodes, 12 becomes 9 and -1
        // becomes 0. An empty episode list makes coerceIn throw.
        val season = item.episodes[selection.episode.coerceIn(item.episodes.indices)].season
        // A season with no chip leaves focus unchanged, yet the key is still reported as handled.
        val info = item.seasons.getOrNull(season) ?: return@also
        scope.launch { moveFocus(chipsRow, season, focus, info.key) }
    }
}
