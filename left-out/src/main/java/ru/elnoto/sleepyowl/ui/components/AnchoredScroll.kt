package ru.elnoto.sleepyowl.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class AnchoredScroll(
    val scroll: ScrollableState,
    val scope: CoroutineScope,
    val anchorPx: Float,
) {
    var viewport: LayoutCoordinates? = null
    var job: Job? = null

    /**
     * Suspends until the 450 ms eased animation ends; a newer scroll on the same state cancels it
     * midway.
     */
    private suspend fun animateBy(delta: Float) {
        scroll.animateScrollBy(delta, tween(durationMillis = 450, easing = FastOutSlowInEasing))
    }
}
