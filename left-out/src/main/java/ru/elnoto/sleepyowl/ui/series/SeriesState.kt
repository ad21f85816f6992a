package ru.elnoto.sleepyowl.ui.series

data class SeriesState(
    val loading: Boolean,
    val error: String?,
    val item: SeriesModel?,
    val badges: List<MetaBadge>,
    val audio: List<AudioTrack>,
    val subtitles: List<SubtitleTrack>,
    val selectedAudio: Int?,
    val selectedSubtitle: Int?,
    val audioLabel: String?,
    val subtitleLabel: String?,
)
