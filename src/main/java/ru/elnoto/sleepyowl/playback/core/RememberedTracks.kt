package ru.elnoto.sleepyowl.playback.core

/** Запомненный выбор аудио- и субтитровой дорожки. */
data class RememberedTracks(
    val audio: TrackPick?,
    val subtitle: TrackPick?,
    val subtitleOff: Boolean,
)
