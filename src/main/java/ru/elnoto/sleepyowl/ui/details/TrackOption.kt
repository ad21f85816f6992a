package ru.elnoto.sleepyowl.ui.details

/** One entry in a track menu; [key] identifies it in the menu, the rest is shown. */
data class TrackOption(
    val key: String,
    val index: Int?,
    val label: String,
    val detail: String?,
)
