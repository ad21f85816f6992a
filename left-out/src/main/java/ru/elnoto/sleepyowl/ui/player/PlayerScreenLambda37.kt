package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import java.util.Locale

import org.daldano.sdk.model.api.PlayMethod

import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.VideoRange
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState
import ru.elnoto.sleepyowl.playback.exo.ExoEngine
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.theme.AppColors

// ── Дорожки ───────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.TracksPanel(
    info: PlayerInfo?,
    tracks: PlayerTracks,
    selection: StreamSelection,
    state: PlayerUiState,
    session: PlaybackSession,
    onClose: () -> Unit,
) {
    val suffix = info?.title?.let { " · " + it.uppercase() }.orEmpty()
    PanelSection("ДОРОЖКИ$suffix") {
        TrackOptions(tracks, selection, state, session, onClose)
    }
    PanelNote(
        if (info != null && info.isEpisode) "Выбор запоминается для всего сериала."
        else "Выбор запоминается для этого фильма."
    )
}

// ── Диагностика ───────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.DiagnosticsPanel(
    ui: PlaybackUiState,
    media: MediaInfo?,
    onClose: () -> Unit,
    state: PlayerUiState,
    vm: PlayerViewModel,
    session: PlaybackSession,
) {
    val engine = session.engine
    val dv = media?.video?.range == VideoRange.DolbyVision
    // A missing play method is treated as direct play, so the card reads "direct" before the
    // server has reported a method.
    val direct = ui.playMethod == null || ui.playMethod == PlayMethod.DIRECT_PLAY
    val modeTitle = if (direct) "Прямое воспроизведение" else "Транскодирование"
    val modeDesc = when {
        direct -> "Файл воспроизводится без изменений"
        else -> {
            // The server's reasons arrive as one comma-separated string. Unknown codes are
            // dropped, and distinct() merges codes that share a label: "VideoBitrateNotSupported,
            // AudioBitrateNotSupported" gives a single "ограничение битрейта".
            val reasons = ui.transcodeReasons
                ?.split(',')
                ?.map { it.trim() }
                ?.mapNotNull { TranscodeReasons[it] }
                ?.distinct()
                .orEmpty()
            // If no reason is recognised, a set bitrate cap is shown as the cause. Otherwise the
            // transcode is reported as a manual choice.
            val head = when {
                reasons.isNotEmpty() -> reasons.joinToString(", ")
                ui.maxBitrate != null -> "ограничение качества"
                else -> "выбрано вручную"
            }
            "Причина: $head"
        }
    }
    StreamModeCard(StreamMode(modeTitle, modeDesc, direct))

    val rows = mutableListOf<InfoRow>()
    val video = media?.video
    val hls = !direct

    // A transcoded stream is repackaged, so the container row shows the source container followed
    // by " → HLS".
    media?.container?.let { rows += InfoRow(AppColors.Green, "Контейнер", it.uppercase() + if (hls) " → HLS" else "") }

    if (video != null) {
        val parts = listOfNotNull(
            MediaLabels.videoCodec(video.codec),
            video.bitDepth?.takeIf { it > 8 }?.let { "$it бит" },
            if (video.width != null && video.height != null) "${video.width}×${video.height}" else null,
            when (video.range) {
                VideoRange.HDR10 -> "HDR10"
                VideoRange.HDR10Plus -> "HDR10+"
                VideoRange.HLG -> "HLG"
                VideoRange.DolbyVision -> video.dvProfile?.let { "DV P$it" } ?: "DV"
                VideoRange.HDR -> "HDR"
                VideoRange.SDR -> null
            },
        )
        rows += InfoRow(AppColors.Blue, "Видео", parts.joinToString(" · "))
        // Rates are printed with three decimals, and ".000" is stripped only for whole values:
        // 23.976 stays "23.976", while 24.0 becomes "24".
        video.frameRate?.takeIf { it > 0f }?.let { rows += InfoRow(AppColors.Blue, "Частота", "%.3f к/с".format(Locale.US, it).replace(".000", "")) }
    }
    media?.bitrate?.takeIf { it > 0 }?.let {
        // Caps of 10 Mbit/s and above are truncated to whole numbers, so 12_500_000 shows "12".
        // Lower caps keep one decimal, so 8_000_000 shows "8.0".
        val limit = ui.maxBitrate?.let { b ->
            val mbps = b / 1_000_000.0
            // От 10 Мбит/с показывается целое число
            " → до " + if (mbps >= 10.0) "${mbps.toInt()} Мбит/с" else "%.1f Мбит/с".format(Locale.US, mbps)
        }.orEmpty()
        rows += InfoRow(AppColors.Green, "Битрейт", "%.1f Мбит/с".format(Locale.US, it / 1_000_000.0) + limit)
    }
    // The audio row appears only when a stream matches the selected index. No match adds no row.
    val audio = media?.audio?.firstOrNull { it.index == ui.selection.audioStreamIndex }
    audio?.let {
        val parts = listOfNotNull(MediaLabels.audioDetail(it), MediaLabels.audioLabel(it))
        rows += InfoRow(AppColors.Pink, "Аудио", parts.joinToString(" · "))
    }
    val sub = media?.subtitles?.firstOrNull { it.index == ui.selection.subtitleStreamIndex }
    // No matching subtitle stream, including no selection, is shown as "выкл".
    val subValue = sub?.let {
        listOfNotNull(MediaLabels.subtitleLabel(it), MediaLabels.subtitleDetail(it)).joinToString(" · ")
    } ?: "выкл"
    rows += InfoRow(AppColors.Yellow, "Субтитры", subValue)

    val exo = engine as? ExoEngine
    val engineValue = listOfNotNull(
        when (val name = ui.engine) {
            "exo" -> "ExoPlayer"
            "vlc" -> "VLC"
            null -> "—"
            else -> name
        },
        exo?.let { if (it.usingGpuPath) "через GPU" else "видеослой ТВ" },
        if (dv) exo?.takeIf { it.useDolbyVisionDecoder }?.let { "DV-декодер" } else null,
        if (ui.manualEngine) "вручную" else null,
    ).joinToString(" · ")
    rows += InfoRow(AppColors.Green, "Движок", engineValue)
    ui.stats.videoDecoder?.let { rows += InfoRow(AppColors.Blue, "Декодер", it) }
    ui.stats.audioOutput?.let { rows += InfoRow(AppColors.Pink, "Звук", it) }
    // The buffer row is shown only while data is buffered ahead of the position. Whole seconds are
    // truncated, so 2500 ms shows "2 с".
    if (ui.bufferedMs > ui.positionMs) {
        rows += InfoRow(AppColors.Green, "Буфер", "${(ui.bufferedMs - ui.positionMs) / 1000} с")
    }
    rows += InfoRow(AppColors.Blue, "Пропущено", "${ui.stats.droppedFrames} кадров")

    InfoRows(rows)

    PanelCloseButton(onClose, Modifier.focusRequester(state.panelInitial))

    PanelSection("ДОПОЛНИТЕЛЬНО · ДВИЖОК") {
        EngineOptionsSection(ui, vm, session, onClose)
    }
    // Keying on panelRevision discards the section's remembered state whenever the revision
    // changes.
    exo?.let { player ->
        key(state.panelRevision) {
            PanelSection("ВЫВОД ВИДЕО") { VideoOutputSection(player, state) }
        }
    }

    // The Dolby Vision section needs both ExoEngine and Dolby Vision video. Other engines never
    // show it.
    if (exo != null && video?.range == VideoRange.DolbyVision) {
        PanelSection("DOLBY VISION") {
            DiagnosticsSection(player = exo, session = session, engine = engine, onClose = onClose)
        }
    }
}

/** Описание причины транскодирования для панели диагностики. */
private val TranscodeReasons: Map<String, String> = mapOf(
    "ContainerNotSupported" to "контейнер не поддерживается",
    "VideoCodecNotSupported" to "видеокодек не поддерживается",
    "VideoCodecTagNotSupported" to "видеокодек не поддерживается",
    "AudioCodecNotSupported" to "аудиокодек не поддерживается",
    "AudioIsExternal" to "внешняя аудиодорожка",
    "SecondaryAudioNotSupported" to "вторая аудиодорожка",
    "SubtitleCodecNotSupported" to "субтитры нужно вшить",
    "AudioProfileNotSupported" to "профиль звука",
    "AudioSampleRateNotSupported" to "частота дискретизации",
    "AudioChannelsNotSupported" to "число каналов звука",
    "AudioBitrateNotSupported" to "ограничение битрейта",
    "AudioBitDepthNotSupported" to "разрядность звука",
    "VideoResolutionNotSupported" to "разрешение видео",
    "VideoBitrateNotSupported" to "ограничение битрейта",
    "VideoBitDepthNotSupported" to "глубина цвета",
    "VideoFramerateNotSupported" to "частота кадров",
    "RefFramesNotSupported" to "опорные кадры",
    "AnamorphicVideoNotSupported" to "анаморфное видео",
    "InterlacedVideoNotSupported" to "чересстрочное видео",
    "VideoProfileNotSupported" to "профиль видео",
    "VideoLevelNotSupported" to "уровень видео",
    "VideoRangeTypeNotSupported" to "HDR не поддерживается",
    "DirectPlayError" to "ошибка прямого воспроизведения",
    "ContainerBitrateExceedsLimit" to "ограничение битрейта",
    "UnknownVideoStreamInfo" to "неизвестный формат потока",
    "UnknownAudioStreamInfo" to "неизвестный формат потока",
)
