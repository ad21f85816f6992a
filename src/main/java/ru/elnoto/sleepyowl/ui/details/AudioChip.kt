package ru.elnoto.sleepyowl.ui.details

import ru.elnoto.sleepyowl.core.data.model.MediaInfo

fun audioChip(info: MediaInfo?, audioIndex: Int?): String {
    // A null info, or no track whose index equals audioIndex, falls back to the generic label.
    val track = info?.audio?.firstOrNull { it.index == audioIndex } ?: return "Аудио"
    // When neither language nor name is known, the detail text is returned alone and channels are
    // not appended.
    val label = MediaLabels.language(track.language)
            ?: track.name
            ?: return MediaLabels.audioDetail(track) ?: "Аудио"
    // Common channel counts are shown as speaker layouts. A resolved label with 6 channels gives
    // "<label> 5.1", and 3 channels gives "<label> 3ch".
    val channels = when (val count = track.channels) {
        null, 0 -> null
        1 -> "1.0"
        2 -> "2.0"
        6 -> "5.1"
        8 -> "7.1"
        else -> "${count}ch"
    }
    return listOfNotNull(label, channels).joinToString(" ")
}
