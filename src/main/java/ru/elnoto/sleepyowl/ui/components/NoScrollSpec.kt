package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Keeps scrollable containers from scrolling in response to descendant bring-into-view requests.
 */
val NoScroll = object : BringIntoViewSpec {
    // Every request gets zero distance, so the container stays where it is.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
