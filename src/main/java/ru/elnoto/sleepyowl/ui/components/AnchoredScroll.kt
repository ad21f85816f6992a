package ru.elnoto.sleepyowl.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AnchoredScroll(
    val scroll: ScrollableState,
    val scope: CoroutineScope,
    val anchorPx: Float,
) {
    var viewport: LayoutCoordinates? = null
    var job: Job? = null

    /**
     * Called when [row] gains focus: a row outside the viewport is scrolled until its top sits on
     * the anchor line, e.g. a top of 900 px with anchorPx 120 scrolls by 780.
     */
    fun reportFocus(row: LayoutCoordinates) {
        // A detached viewport counts as no viewport, because localBoundingBoxOf needs both
        // coordinates attached.
        val viewport = viewport?.takeIf { it.isAttached } ?: return
        if (!row.isAttached) return
        val bounds = viewport.localBoundingBoxOf(row, false)
        if (bounds.top >= 0f && bounds.bottom <= viewport.size.height) return
        // Cancelling the previous job leaves only the most recent focus-driven scroll running.
        job?.cancel()
        job = scope.launch { animateBy(bounds.top - anchorPx) }
    }

    /**
     * Suspends until the 450 ms eased animation ends; a newer scroll on the same state cancels it
     * midway.
     */
    private suspend fun animateBy(delta: Float) {
        scroll.animateScrollBy(delta, tween(durationMillis = 450, easing = FastOutSlowInEasing))
    }
}
