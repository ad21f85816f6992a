package ru.elnoto.sleepyowl.ui.components

import ru.elnoto.sleepyowl.ui.menu.WatchTarget

/**
 * Модель «широкой» карточки.
 */
data class WideModel(
    val key: String,
    val title: String,
    val subtitle: String,
    val image: RemoteImageSpec?,
    val progress: Float?,
    /** `null` — проигрывать нечего. */
    val watch: WatchTarget?,
)
