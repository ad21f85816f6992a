package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced

/** Reports the viewport's placed coordinates to [scroll]. */
fun Modifier.anchorViewport(scroll: AnchoredScroll): Modifier = this.onPlaced { scroll.viewport = it }

/** Remembers where this row is placed and reports it to [scroll] when the row gains focus. */
fun Modifier.anchoredRow(scroll: AnchoredScroll): Modifier {
    // Both lambdas capture this. It is null until the first placement, so focus before placement
    // reports nothing.
    var rowLayout: LayoutCoordinates? = null
    return this
        .onPlaced { rowLayout = it }
        .onFocusChanged { state ->
            if (state.isFocused || state.hasFocus) {
                rowLayout?.let(scroll::reportFocus)
            }
        }
}
