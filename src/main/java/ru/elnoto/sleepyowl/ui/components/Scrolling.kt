@file:OptIn(ExperimentalFoundationApi::class)

package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Keeps a [margin] gap around an item when a scrollable container brings it into view.
 */
@Composable
fun MinimalScrolling(
    margin: Dp,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // The spec works in pixels; keying remember on marginPx rebuilds it when the margin or the
    // density changes.
    val marginPx = with(density) { margin.toPx() }

    // Create, or reuse a cached version of, the minimal scroll spec
    val minimalSpec = remember(marginPx) { MinimalScrollingSpec(marginPx) }

    CompositionLocalProvider(LocalBringIntoViewSpec provides minimalSpec) {
        content()
    }
}

/**
 * Turns off automatic bring-into-view scrolling for [content] and hands it an [AnchoredScroll]
 * that drives [state] instead. The previously installed spec is kept in
 * [LocalDefaultBringIntoViewSpec] so [DefaultScrolling] can restore it further down.
 */
@Composable
fun AnchoredScrolling(
    state: ScrollableState,
    margin: Dp,
    content: @Composable (AnchoredScroll) -> Unit
) {
    // Read this before the provider below overrides it, so DefaultScrolling can restore the spec
    // in effect around this region.
    val outerSpec = LocalBringIntoViewSpec.current
    val scope = rememberCoroutineScope()
    val marginPx = with(LocalDensity.current) { margin.toPx() }
    // A new AnchoredScroll is created when state or marginPx changes; scope lives as long as this
    // composition.
    val scroll = remember(state, marginPx) { AnchoredScroll(state, scope, marginPx) }

    // NoScroll applies to every descendant until a DefaultScrolling restores the saved spec.
    CompositionLocalProvider(
        LocalBringIntoViewSpec provides NoScroll,
        LocalDefaultBringIntoViewSpec provides outerSpec
    ) {
        content(scroll)
    }
}

/**
 * Re-installs the spec saved in [LocalDefaultBringIntoViewSpec], if there is one, so that
 * [content] scrolls normally again inside an [AnchoredScrolling] region.
 */
@Composable
fun DefaultScrolling(content: @Composable () -> Unit) {
    val defaultSpec = LocalDefaultBringIntoViewSpec.current
    // This is null outside any AnchoredScrolling, so content keeps the current spec.
    if (defaultSpec == null) {
        content()
    } else {
        CompositionLocalProvider(LocalBringIntoViewSpec provides defaultSpec) {
            content()
        }
    }
}

/**
 * The [BringIntoViewSpec] that was in effect before [AnchoredScrolling] replaced it with [NoScroll].
 */
val LocalDefaultBringIntoViewSpec = staticCompositionLocalOf<BringIntoViewSpec?> { null }
