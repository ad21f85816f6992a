/*
 * Scrolls the node behind a scroll-capture callback vertically and returns how far it actually
 * moved.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.scrollcapture.ComposeScrollCaptureCallback
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties

private suspend fun scrollCaptureBy(callback: ComposeScrollCaptureCallback, by: Float): Float {
    // checkNotNull throws IllegalStateException when the node has no ScrollByOffset action.
    val scrollBy = checkNotNull(callback.node.unmergedConfig.getOrNull(SemanticsActions.ScrollByOffset))
    // Fails when the node has no vertical scroll range
    callback.node.unmergedConfig[SemanticsProperties.VerticalScrollAxisRange]
    // Only the y part of the consumed offset is returned.
    return scrollBy(Offset(0f, by)).y
}
