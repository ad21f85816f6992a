/*
 * Smoothly scrolls the episodes row to the target index; negative targets are clamped to the first
 * item.
 */
package ru.elnoto.sleepyowl.ui.series

import kotlin.math.max

internal suspend fun onSeasonFocused(
    episodesRow: androidx.compose.foundation.lazy.LazyListState,
    target: Int,
) {
    episodesRow.animateScrollToItem(max(target, 0))
}
