/*
 * Builds the player's side panels in Compose: tracks, diagnostics, subtitles and quality, plus the
 * engine, video-output and Dolby Vision sections that sit inside diagnostics. Each panel reads
 * snapshots (PlaybackUiState, MediaInfo, StreamSelection, PlayerTracks) and turns them into
 * PanelChoice lists whose string keys carry a prefix such as "audio/", "sub/", "q/", "engine/",
 * "path/" or "dv/". Click handlers strip that prefix and pass the value to PlaybackSession,
 * PlayerViewModel or the ExoEngine. Focus enters through state.panelInitial, which the panel's
 * main list or close button receives. Track, quality, engine and DV picks close the panel, while
 * subtitle picks and style chips leave it open.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import java.util.Locale

import org.jellyfin.sdk.model.api.PlayMethod

import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.VideoRange
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState
import ru.elnoto.sleepyowl.playback.exo.ExoEngine
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.details.toChoices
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
    // For a title "Dune" the header reads "ДОРОЖКИ · DUNE". With no info or no title the suffix is
    // empty and the header is just "ДОРОЖКИ".
    val suffix = info?.title?.let { " · " + it.uppercase() }.orEmpty()
    PanelSection("ДОРОЖКИ$suffix") {
        // TrackOptions gets the panel's initial focus requester, so focus lands on the audio list
        // when the panel opens.
        TrackOptions(tracks, selection, state, session, onClose)
    }
    // The wording depends only on isEpisode; a null info falls back to the film wording.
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
    // The engine is read once here; the ExoEngine-only labels and sections below depend on this
    // value.
    val engine = session.engine
    // True only for a DolbyVision video range; it gates the "DV-декодер" label in the engine row.
    val dv = media?.video?.range == VideoRange.DolbyVision
    // A missing playMethod counts as direct play; every other method, not only transcoding, is
    // shown as "Транскодирование".
    val direct = ui.playMethod == null || ui.playMethod == PlayMethod.DIRECT_PLAY
    val modeTitle = if (direct) "Прямое воспроизведение" else "Транскодирование"
    val modeDesc = when {
        direct -> "Файл воспроизводится без изменений"
        else -> {
            // transcodeReasons is a comma-separated list of codes that are trimmed, mapped through
            // TranscodeReasons, dropped when unknown and deduplicated after mapping. For
            // "VideoBitrateNotSupported, AudioBitrateNotSupported" both codes map to "ограничение
            // битрейта", so only one entry remains.
            val reasons = ui.transcodeReasons
                ?.split(',')
                ?.map { it.trim() }
                ?.mapNotNull { TranscodeReasons[it] }
                ?.distinct()
                .orEmpty()
            // Fallback order: mapped reasons come first. If none map but a bitrate cap is set, the
            // cap is named as the cause. Otherwise the transcode is shown as chosen manually.
            val head = when {
                reasons.isNotEmpty() -> reasons.joinToString(", ")
                ui.maxBitrate != null -> "ограничение качества"
                else -> "выбрано вручную"
            }
            "Причина: $head"
        }
    }
    StreamModeCard(StreamMode(modeTitle, modeDesc, direct))

    // Rows are collected in display order and rendered together by InfoRows after every optional
    // row has been decided.
    val rows = mutableListOf<InfoRow>()
    val video = media?.video
    // Any non-direct mode is labelled as HLS delivery, so the container row reads for example "MKV
    // → HLS".
    val hls = !direct

    media?.container?.let { rows += InfoRow(AppColors.Green, "Контейнер", it.uppercase() + if (hls) " → HLS" else "") }

    if (video != null) {
        // listOfNotNull skips missing parts. For example, codec label · "10 бит" · "3840×2160" ·
        // "HDR10". An 8-bit depth, a missing dimension and SDR add nothing.
        val parts = listOfNotNull(
            MediaLabels.videoCodec(video.codec),
            video.bitDepth?.takeIf { it > 8 }?.let { "$it бит" },
            if (video.width != null && video.height != null) "${video.width}×${video.height}" else null,
            when (video.range) {
                VideoRange.HDR10 -> "HDR10"
                VideoRange.HDR10Plus -> "HDR10+"
                VideoRange.HLG -> "HLG"
                // Dolby Vision with a known profile shows for example "DV P8", and without one it
                // shows plain "DV".
                VideoRange.DolbyVision -> video.dvProfile?.let { "DV P$it" } ?: "DV"
                VideoRange.Other -> "HDR"
                VideoRange.SDR -> null
            },
        )
        rows += InfoRow(AppColors.Blue, "Видео", parts.joinToString(" · "))
        // The rate is formatted with three decimals in the US locale, then ".000" is removed:
        // 23.976 stays "23.976 к/с", while 24.0 becomes "24 к/с". A null or zero rate adds no row.
        video.frameRate?.takeIf { it > 0f }?.let { rows += InfoRow(AppColors.Blue, "Частота", "%.3f к/с".format(Locale.US, it).replace(".000", "")) }
    }
    media?.bitrate?.takeIf { it > 0 }?.let {
        // The cap uses the same rule as the quality panel: 20_000_000 gives " → до 20 Мбит/с",
        // 8_000_000 gives "8.0 Мбит/с", and 25_500_000 truncates to 25.
        val limit = ui.maxBitrate?.let { b ->
            val mbps = b / 1_000_000.0
            // От 10 Мбит/с показывается целое число
            " → до " + if (mbps >= 10.0) "${mbps.toInt()} Мбит/с" else "%.1f Мбит/с".format(Locale.US, mbps)
        }.orEmpty()
        // For a file at 45_300_000 with a 20_000_000 cap the row reads "45.3 Мбит/с → до 20
        // Мбит/с"; with no cap the limit part is empty.
        rows += InfoRow(AppColors.Green, "Битрейт", "%.1f Мбит/с".format(Locale.US, it / 1_000_000.0) + limit)
    }
    // Audio is matched by the selected stream index; when no stream matches, the audio row is left
    // out.
    val audio = media?.audio?.firstOrNull { it.index == ui.selection.audioStreamIndex }
    audio?.let {
        val parts = listOfNotNull(MediaLabels.audioDetail(it), MediaLabels.audioLabel(it))
        rows += InfoRow(AppColors.Pink, "Аудио", parts.joinToString(" · "))
    }
    // Unlike audio, the subtitle row is always added; without a matching stream it reads "выкл".
    val sub = media?.subtitles?.firstOrNull { it.index == ui.selection.subtitleStreamIndex }
    val subValue = sub?.let {
        listOfNotNull(MediaLabels.subtitleLabel(it), MediaLabels.subtitleDetail(it)).joinToString(" · ")
    } ?: "выкл"
    rows += InfoRow(AppColors.Yellow, "Субтитры", subValue)

    // Null for any engine other than ExoEngine, which hides the output-path label, the DV label
    // and the Exo-only sections below.
    val exo = engine as? ExoEngine
    // Known engine ids get display names, null shows "—" and other ids appear as they are. The Exo
    // output path, the DV decoder flag (only for DV files) and "вручную" are appended when they
    // apply.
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
    // The row appears only when the buffered position is ahead of playback; the gap in
    // milliseconds is divided by 1000 for seconds.
    if (ui.bufferedMs > ui.positionMs) {
        rows += InfoRow(AppColors.Green, "Буфер", "${(ui.bufferedMs - ui.positionMs) / 1000} с")
    }
    rows += InfoRow(AppColors.Blue, "Пропущено", "${ui.stats.droppedFrames} кадров")

    InfoRows(rows)

    // Here the close button carries panelInitial, so it gets focus when the diagnostics panel
    // opens; the nested lists pass null instead.
    PanelCloseButton(onClose, Modifier.focusRequester(state.panelInitial))

    PanelSection("ДОПОЛНИТЕЛЬНО · ДВИЖОК") {
        EngineOptionsSection(ui, vm, session, onClose)
    }
    // key(panelRevision) drops and rebuilds this section when VideoOutputSection bumps the
    // revision, so the marks re-read the engine's current path.
    exo?.let { player ->
        key(state.panelRevision) {
            PanelSection("ВЫВОД ВИДЕО") { VideoOutputSection(player, state) }
        }
    }

    // The Dolby Vision section needs both an ExoEngine and a DolbyVision video range.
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

/** Аудиодорожки файла: выбор применяется сразу и закрывает панель. */
@Composable
internal fun TrackOptions(
    tracks: PlayerTracks,
    selection: StreamSelection,
    state: PlayerUiState,
    session: PlaybackSession,
    onClose: () -> Unit,
) {
    // toChoices marks the stream matching selection.audioStreamIndex as the current one.
    PanelList(toChoices(tracks.audio, selection.audioStreamIndex), state.panelInitial) { choice ->
        // For example, "audio/2" selects stream 2; any other key is ignored.
        choice.key.removePrefix("audio/").toIntOrNull()?.let { session.selectAudio(it) }
        // The panel closes after every pick, including a key that did not parse.
        onClose()
    }
}

// ── Субтитры ──────────────────────────────────────────────────────────────────

/** Панель оформления субтитров: дорожка, размер, цвет, фон. */
@Composable
internal fun ColumnScope.SubtitlePanel(
    info: MediaInfo?,
    style: SubtitleStyle,
    selection: StreamSelection,
    tracks: PlayerTracks,
    state: PlayerUiState,
    session: PlaybackSession,
    model: PlayerViewModel,
    onClose: () -> Unit,
) {
    // The selected subtitle stream, looked up by its index; null when subtitles are off.
    val text = info?.subtitles?.firstOrNull { it.index == selection.subtitleStreamIndex }
    // The preview is told whether a subtitle stream is selected at all.
    SubtitlePreview(style, text != null)
    PanelSection("ДОРОЖКА") {
        // With no subtitle tracks, the note and a close button are shown.
        if (tracks.subtitles.isEmpty()) {
            PanelNote("В файле нет субтитров.")
            // Without a list the panel's first focus goes here.
            PanelCloseButton(onClose, Modifier.focusRequester(state.panelInitial))
        }
        PanelList(toChoices(tracks.subtitles, selection.subtitleStreamIndex), state.panelInitial) { choice ->
            when {
                // "sub/off" must be checked before the generic prefix branch, because it also
                // starts with "sub/" and its "off" suffix would parse to null and be ignored.
                // These picks leave the panel open.
                choice.key == "sub/off" -> session.selectSubtitle(null)
                // For example, "sub/3" selects stream 3; a non-numeric suffix is ignored.
                choice.key.startsWith("sub/") -> choice.key.removePrefix("sub/").toIntOrNull()
                    ?.let { session.selectSubtitle(it) }
            }
        }
    }
    // Each pick folds into the current style and is saved on this TV.
    PanelSection("РАЗМЕР") {
        PanelChips(ArrayList(SubtitleChoices.sizes(style))) { model.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
    }
    PanelSection("ЦВЕТ") {
        PanelChips(ArrayList(SubtitleChoices.colors(style))) { model.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
    }
    PanelSection("ФОН") {
        PanelChips(ArrayList(SubtitleChoices.backgrounds(style))) { model.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
    }
    // Подсказка зависит от формата выбранной дорожки
    when (text?.codec?.lowercase()) {
        in GRAPHIC_SUBTITLES ->
            PanelNote("Это графические субтитры (картинки): они показываются как есть, размер и цвет к ним не применяются.")

        "ass", "ssa" ->
            PanelNote("У субтитров ASS своё оформление из файла: размер и цвет здесь меняют только текстовые субтитры (SRT, VTT).")

        else ->
            PanelNote("Вид применяется к текстовым субтитрам (SRT, VTT) и запоминается на этом ТВ.")
    }
}

// ── Качество ──────────────────────────────────────────────────────────────────

/** Оригинал или предел битрейта: выбор перезапускает поток с этим пределом и закрывает панель. */
@Composable
internal fun ColumnScope.QualityPanel(
    ui: PlaybackUiState,
    state: PlayerUiState,
    vm: PlayerViewModel,
    onClose: () -> Unit,
) {
    // The first option is the original with a null bitrate, followed by one option for each
    // (bitrate, height) pair in QualityCaps.ALL, with keys such as "q/8000000".
    val options = listOf(QualityOption("q/orig", null, "Оригинал", "без перекодирования")) +
        QualityCaps.ALL.map { (bitrate, height) ->
            val mbps = bitrate / 1E06
            // Two caps share 1080p, so the bitrate in the detail tells them apart.
            QualityOption("q/$bitrate", bitrate, "${height}p", if (mbps >= 10.0) "${mbps.toInt()} Мбит/с" else "%.1f Мбит/с".format(Locale.US, mbps))
        }
    PanelSection("КАЧЕСТВО ПОТОКА") {
        // An option is marked when its bitrate equals ui.maxBitrate, so a null cap marks
        // "Оригинал". The handler maps the key back to its option, and "q/orig" passes null to
        // setQuality.
        PanelList(options.map { PanelChoice(it.key, it.label, it.detail, it.bitrate == ui.maxBitrate) }, state.panelInitial) { choice ->
            vm.setQuality(options.first { it.key == choice.key }.bitrate)
            onClose()
        }
    }
    PanelNote("Всё, что ниже оригинала, сервер перекодирует на лету. Выбор действует до выхода из плеера.")
}

// ── Движок ────────────────────────────────────────────────────────────────────

/** Выбор движка воспроизведения: «Авто» или один из движков вручную. */
@Composable
internal fun EngineOptionsSection(
    state: PlaybackUiState,
    model: PlayerViewModel,
    session: PlaybackSession,
    onClose: () -> Unit,
) {
    // "Авто" is marked whenever the engine was not chosen manually. A provider is marked only in
    // manual mode when its id matches ui.engine. Providers are sorted by display name.
    val choices = listOf(PanelChoice("engine/auto", "Авто", "выбор по файлу", !state.manualEngine)) +
        model.selector.providers
            .sortedBy { it.displayName }
            .map { provider ->
                PanelChoice(
                    "engine/${provider.id.value}",
                    provider.displayName,
                    selected = state.manualEngine && state.engine == provider.id.value,
                )
            }
    // A null focus requester keeps this nested list from taking the initial focus meant for the
    // close button.
    PanelList(choices, null) { choice ->
        when {
            // The auto key must be tested first, because it also starts with "engine/" and would
            // otherwise be passed on as an engine id "auto".
            choice.key == "engine/auto" -> {
                session.useAutoEngine()
                onClose()
            }

            choice.key.startsWith("engine/") -> {
                // The text after "engine/" is the provider id as it was put into the key.
                session.useEngine(choice.key.removePrefix("engine/"))
                onClose()
            }
        }
    }
}

/** Путь вывода видео ExoPlayer; меняется на живом движке. */
@Composable
internal fun VideoOutputSection(player: ExoEngine, state: PlayerUiState) {
    // The Auto row's detail shows the path in use right now, not the chosen mode.
    val current = if (player.usingGpuPath) "сейчас через GPU" else "сейчас видеослой"
    // Each key is "path/" plus a Mode constant name, so valueOf can rebuild the enum from the
    // suffix; renaming a constant means changing its key too.
    val list = listOf(
        PanelChoice("path/AUTO", "Авто", current, player.pathMode == VideoPathSwitchable.Mode.AUTO),
        PanelChoice("path/VIDEO_PLANE", "Видеослой ТВ", "HDR, обработка ТВ", player.pathMode == VideoPathSwitchable.Mode.VIDEO_PLANE),
        PanelChoice("path/GPU", "Через GPU", "без HDR, до 1080p", player.pathMode == VideoPathSwitchable.Mode.GPU),
    )
    PanelList(list, null) { choice ->
        player.pathMode = VideoPathSwitchable.Mode.valueOf(choice.key.removePrefix("path/"))
        // pathMode is set first, and applyVideoPath then applies it to the running engine without
        // restarting it.
        player.applyVideoPath()
        // pathMode is not observable: a new revision rebuilds the section with the new marks.
        state.panelRevision++
    }
}

/** Режим Dolby Vision: базовый слой или DV-декодер; смена перезапускает ExoPlayer с тем же путём. */
@Composable
internal fun DiagnosticsSection(
    player: ExoEngine,
    session: PlaybackSession,
    engine: PlaybackEngine?,
    onClose: () -> Unit,
) {
    // Each row's mark reflects the engine's current decoder flag.
    val choices = listOf(
        PanelChoice("dv/false", "Базовый слой", "HDR10 / HDR10+", !player.useDolbyVisionDecoder),
        PanelChoice("dv/true", "DV-декодер", "режим Dolby Vision ТВ", player.useDolbyVisionDecoder),
    )
    PanelList(choices, null) { choice ->
        // The engine is switched only when the choice differs from the current decoder setting.
        val on = choice.key.endsWith("true")
        if (on != player.useDolbyVisionDecoder) {
            // The restart goes through the session with the "exo" id and keeps the current Exo
            // path mode; if the engine is not an ExoEngine, a null path is passed. The panel
            // closes either way.
            session.switchEngine(
                engineId = "exo",
                path = (engine as? ExoEngine)?.pathMode,
                useDolbyVisionDecoder = on,
            )
        }
        onClose()
    }
}
