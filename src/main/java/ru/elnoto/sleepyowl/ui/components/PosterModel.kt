/*
 * Immutable data for one poster card: its key, title, optional caption, image, badge and progress,
 * its viewing flags and an optional watch target.
 */
package ru.elnoto.sleepyowl.ui.components

import ru.elnoto.sleepyowl.ui.menu.WatchTarget

data class PosterModel(
    val key: String,
    val title: String,
    val caption: String?,
    val image: RemoteImageSpec?,
    val badge: String?,
    val progress: Float?,
    val isNew: Boolean,
    val watched: Boolean,
    val favorite: Boolean,
    val watch: WatchTarget?,
)
