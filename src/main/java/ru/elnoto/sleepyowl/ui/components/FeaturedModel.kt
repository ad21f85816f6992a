/*
 * Immutable data for one featured item: text fields, an optional description and image, progress,
 * optional remaining text and watch target.
 */
package ru.elnoto.sleepyowl.ui.components

import ru.elnoto.sleepyowl.ui.menu.WatchTarget

data class FeaturedModel(
    val key: String,
    val label: String,
    val title: String,
    val subtitle: String,
    val description: String?,
    val image: RemoteImageSpec?,
    val progress: Float,
    val remaining: String?,
    val watch: WatchTarget?,
)
