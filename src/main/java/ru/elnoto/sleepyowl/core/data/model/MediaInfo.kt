package ru.elnoto.sleepyowl.core.data.model

/** Метаданные медиапотока. */
data class MediaInfo(
    val sourceId: String,
    val container: String?,
    val sizeBytes: Long?,
    val bitrate: Int?,
    val video: VideoTrack?,
    val audio: ArrayList<AudioTrack>,
    val subtitles: ArrayList<SubtitleTrack>,
    val defaultAudioIndex: Int?,
    val defaultSubtitleIndex: Int?,
)
