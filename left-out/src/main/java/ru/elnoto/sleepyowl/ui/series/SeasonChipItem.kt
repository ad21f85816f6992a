/*
 * Renders one season chip inside a lazy row, marking it selected when its position equals
 * selected, binding the click to that position, and reporting the position through onFocused when
 * the chip gains focus.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered

private class SeasonChipItem(
    private val items: List<SeriesSeason>,
    private val selected: Int,
    private val onClick: (Int) -> Unit,
    private val focus: ScreenFocus,
    private val onFocused: (Int) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SeasonChip(
            item,
            index == selected,
            SeasonChipClick(onClick, index),
            Modifier
                .remembered(focus, item.key, false)
                .onFocusChanged { if (it.hasFocus) onFocused(index) },
        )
    }
}
