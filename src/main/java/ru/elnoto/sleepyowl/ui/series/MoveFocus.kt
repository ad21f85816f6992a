package ru.elnoto.sleepyowl.ui.series

import androidx.compose.runtime.withFrameNanos
import kotlin.math.max

internal suspend fun moveFocus(
    list: androidx.compose.foundation.lazy.LazyListState?,
    index: Int,
    focus: ru.elnoto.sleepyowl.ui.focus.ScreenFocus,
    key: String,
) {
    if (list != null) {
        val visible = list.layoutInfo.visibleItemsInfo.any { it.index == index }
        // Scrolls only when the target is off screen, to one item before it, clamped at 0: index 5
        // scrolls to 4, index 0 stays at 0.
        if (!visible) list.scrollToItem(max(index - 1, 0))
    }
    focus.lastKey = key
    // Wait two frames so the target item is laid out before requesting focus
    withFrameNanos { }
    withFrameNanos { }
    // A failed focus request is swallowed, so the move ends without throwing.
    runCatching { focus.requester.requestFocus() }
}
