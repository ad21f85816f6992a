package ru.elnoto.sleepyowl.ui.player

import android.view.KeyEvent as NativeKeyEvent
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import org.jellyfin.sdk.model.api.PlayMethod
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.SegmentKind
import ru.elnoto.sleepyowl.core.data.toMediaInfo
import ru.elnoto.sleepyowl.playback.api.AndroidVideoOutput
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyleable
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState
import ru.elnoto.sleepyowl.playback.core.SkipMode
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.SecondaryButton
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.details.TrackChoices
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Боковые панели плеера; каждую открывает свой чип OSD. */
enum class PlayerPanel { Tracks, Subtitles, Quality, Diagnostics }

/** OK keys: a focused skip button takes them while the OSD is hidden. */
internal val OK_KEYS = setOf(NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER)

/** A focused next-episode prompt also moves between its two buttons. */
internal val PROMPT_KEYS = OK_KEYS + setOf(NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_DPAD_RIGHT)

/** Коды графических субтитров (картинки): вид из настроек к ним не применяется. */
internal val GRAPHIC_SUBTITLES = setOf("pgssub", "dvdsub", "dvbsub", "hdmv_pgs_subtitle", "dvd_subtitle", "dvb_subtitle")

/**
 * Экран плеера. [onBack] opens an item's page, [onNext] an episode inside its series
 * (series id, episode id); [onClose] leaves the player.
 */
@Composable
fun PlayerScreen(
    screen: Screen.Player,
    onClose: () -> Unit,
    onBack: (UUID) -> Unit = {},
    onNext: (UUID, UUID) -> Unit = { _, _ -> },
    tourInfo: TourInfo? = null,
    viewModel: PlayerViewModel = koinViewModel(),
) {
    // The view model starts each screen once, so returning to this entry keeps playing.
    LaunchedEffect(screen) { viewModel.start(screen) }
    val session by viewModel.session.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        session?.let { PlayerUi(it, viewModel, onClose, onBack, onNext, tourInfo) }
    }
}

/**
 * Video, OSD, panels, drawer, skip button and next-episode card over one session. The UI state
 * outlives a session switch (next episode), so skipped segments and focus carry over.
 */
@Composable
internal fun PlayerUi(
    session: PlaybackSession,
    vm: PlayerViewModel,
    onClose: () -> Unit,
    onBack: (UUID) -> Unit,
    onNext: (UUID, UUID) -> Unit,
    tour: TourInfo?,
) {
    val ui = remember { PlayerUiState() }
    val playbackState = session.state.collectAsStateWithLifecycle()
    val infoState = vm.info.collectAsStateWithLifecycle()
    val seasonState = vm.season.collectAsStateWithLifecycle()
    val plan by vm.skipPlan.collectAsStateWithLifecycle()
    val style by vm.subtitleStyle.collectAsStateWithLifecycle()
    val state = playbackState.value
    val info = infoState.value
    val season = seasonState.value
    val itemId = state.itemId
    val playing = state.engineState.playWhenReady
    val media = remember(state.source) { state.source?.toMediaInfo() }
    val tracks = remember(media) { PlayerTracks(TrackChoices.audio(media), TrackChoices.subtitles(media)) }

    // Skippable segment under the playhead, unless skipped already or its button was hidden.
    // Auto segments skip by themselves, except one the user scrubbed into: that one gets the button.
    val skippable = plan?.skipAt(state.positionMs)
        ?.takeIf { it.segment !in ui.skipped.of(itemId) && it.segment !in ui.skipHidden.of(itemId) }
    val autoSkip = skippable?.takeIf { it.auto && it.segment !in ui.seekedInto.of(itemId) }
    val skip = skippable?.takeIf { autoSkip == null && state.error == null }

    // The next-episode card shows over the credits until dismissed for this item; with credits
    // not skipped («Не пропускать») it shows over the last 30 s instead.
    val creditsMode = vm.defaults.collectAsStateWithLifecycle().value.skipCredits
    val credits = plan?.credits ?: plan?.takeIf { creditsMode == SkipMode.Off && state.durationMs > 0 }?.let {
        MediaSegment(SegmentKind.Outro, (state.durationMs - 30_000).coerceAtLeast(0), state.durationMs)
    }
    val next = season?.nextEpisode?.takeIf {
        season.currentId == itemId && credits != null && state.positionMs >= credits.startMs &&
            ui.nextDismissedFor != itemId && state.error == null
    }
    val timeLeftMs = credits?.let { it.endMs - state.positionMs } ?: 0L
    val nextCountedDown = next != null && (timeLeftMs <= 0L || state.engineState.phase == EngineState.Phase.ENDED)
    // «Сразу»: the next episode starts as the credits begin.
    val creditsGo = next != null && plan?.creditsAuto == true

    // Focus requests go through ui.focus(); a frame passes so the target is attached first.
    LaunchedEffect(ui.focusVersion) {
        withFrameNanos { }
        ui.focusTarget?.let { target -> runCatching { target.requestFocus() } }
    }
    LaunchedEffect(Unit) { ui.focus(ui.playPause) }
    // A new item closes the drawer it was picked from.
    LaunchedEffect(itemId) {
        if (ui.drawer) {
            ui.drawer = false
            ui.focus(ui.playPause)
        }
    }
    LaunchedEffect(state.error) { if (state.error != null) ui.focus(ui.errorButton) }
    // The drawer's current card is composed by its row a frame after the drawer opens.
    LaunchedEffect(ui.drawer) { if (ui.drawer) ui.focus(ui.drawerInitial) }
    // The OSD hides after 5 s without keys while playing with nothing open.
    LaunchedEffect(ui.activity, ui.osd, playing, ui.panel, ui.drawer, state.error) {
        if (ui.osd && playing && ui.panel == null && !ui.drawer && state.error == null) {
            delay(5000)
            hideOsd(ui, next)
        }
    }
    // A new scrub target restarts the wait, so a held key seeks once, where it stops.
    LaunchedEffect(ui.scrubVersion) {
        if (ui.scrubTarget != null) seekToScrubTarget(ui, plan, session, playbackState)
    }
    LaunchedEffect(autoSkip?.segment) { autoSkip?.let { skipPart(ui, itemId, session, it, true) } }
    LaunchedEffect(ui.noticeVersion) {
        if (ui.notice != null) {
            delay(3000)
            ui.notice = null
        }
    }
    // With the OSD hidden, a prompt or else a skip button takes focus, so OK acts on it.
    LaunchedEffect(skip?.segment, next?.id, ui.osd) {
        if (!ui.osd && next != null) ui.focus(ui.nextPlay)
        else if (!ui.osd && skip != null) ui.focus(ui.skipButton)
    }
    // When the skip button goes, focus it held returns to the controls; a prompt keeps its own.
    LaunchedEffect(skip == null) {
        if (skip == null && !nextCountedDown) {
            withFrameNanos { }
            if (ui.skipFocused || !ui.hasFocus) {
                ui.skipFocused = false
                if (next == null) ui.focus(if (ui.osd) ui.playPause else ui.root)
            }
        }
    }
    // The next episode plays at the credits' start in «Сразу», and when the countdown ends in every mode.
    LaunchedEffect(creditsGo, nextCountedDown) {
        if ((creditsGo || nextCountedDown) && next != null) vm.playEpisode(next.id)
    }
    // Subtitles rise above the OSD while it shows.
    val lift = if (ui.osd) 0.2f else 0f
    LaunchedEffect(lift, state.engine) {
        session.subtitleLift = lift
        (session.engine as? SubtitleStyleable)?.setSubtitleLift(lift)
    }
    // In the background playback pauses and its position is reported.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, session) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) session.pauseInBackground() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The engine's view is hosted here; each session gets the same host.
    val context = LocalContext.current
    val host = remember { FrameLayout(context) }
    DisposableEffect(session) {
        session.videoHost = host
        (session.engine as? AndroidVideoOutput)?.attachVideo(host)
        onDispose { if (session.videoHost === host) session.videoHost = null }
    }

    val onKey = PlayerUiOnKey(
        ui, session, playing, vm, LocalFocusManager.current, tour, next, skip, itemId, onClose,
        playbackState, seasonState, infoState,
    )
    val closePanel: () -> Unit = {
        ui.panel = null
        ui.panelFrom?.let { ui.focus(it) }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(onKey)
            .focusRequester(ui.root)
            .onFocusChanged { ui.hasFocus = it.hasFocus }
            .focusable(),
    ) {
        AndroidView({ host }, Modifier.fillMaxSize())

        if (state.loading && state.error == null) LoadingBadge(Modifier.align(Alignment.Center))
        else if (!playing && state.error == null && ui.panel == null && !ui.drawer) PausedBadge(Modifier.align(Alignment.Center))

        if (ui.osd && state.error == null) {
            OsdLayer(state, info, media, ui, tour, plan?.spans.orEmpty(),
                onTogglePlay = { session.togglePlayPause() },
                onPanel = { panel ->
                    // The opening chip gets focus back when the panel closes.
                    ui.panelFrom = ui.chips[panel]
                    ui.panel = panel
                },
                onDrawer = PlayerUiDrawerAction(ui, infoState),
            )
        }

        if (skip != null && ui.panel == null && !ui.drawer) {
            val seconds = ((skip.segment.endMs - state.positionMs) / 1000).coerceAtLeast(0)
            SkipButton(
                "Пропустить " + skipNoun(skip.segment.kind),
                "$seconds С",
                ui.skipButton,
                onClick = {
                    skipPart(ui, itemId, session, skip, false)
                    ui.focus(if (ui.osd) ui.playPause else ui.root)
                },
                onFocusChanged = { ui.skipFocused = it },
                Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = if (ui.osd) 170.dp else 48.dp),
            )
        }
        ui.notice?.takeIf { it.second == itemId }?.let { (text, _) ->
            SkipNotice(text, Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 48.dp))
        }

        if (next != null && credits != null && ui.panel == null && !ui.drawer) {
            NextEpisodeCard(
                next,
                timeLeftMs,
                credits.endMs - credits.startMs,
                ui.nextPlay,
                onWatchNow = {
                    hideOsd(ui, null)
                    ui.focus(ui.root)
                    vm.playEpisode(next.id)
                },
                onWatchCredits = {
                    ui.nextDismissedFor = itemId
                    ui.focus(if (ui.osd) ui.playPause else ui.root)
                },
                onFocusChange = { ui.promptFocused = it.hasFocus },
                Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = if (ui.osd) 170.dp else 48.dp),
            )
        }

        if (ui.drawer && itemId != null) {
            PlayerDrawer(
                info,
                season,
                itemId,
                if (state.durationMs > 0) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f,
                ui.drawerInitial,
                onDrawerDownKey = {
                    ui.drawer = false
                    ui.focus(ui.playPause)
                },
                onOpenPage = {
                    // With a series the episode opens inside it; otherwise the item's own page.
                    val seriesId = info?.seriesId
                    if (seriesId != null) onNext(seriesId, itemId) else onBack(itemId)
                },
                onEpisodeSelect = { episode ->
                    // The episode already playing only closes the drawer.
                    if (episode.id == itemId) {
                        ui.drawer = false
                        ui.focus(ui.playPause)
                    } else {
                        hideOsd(ui, next)
                        vm.playEpisode(episode.id)
                    }
                },
                Modifier.align(Alignment.BottomCenter),
            )
        }

        ui.panel?.let { panel ->
            PanelLayer(panel, state, info, media, tracks, style, session, vm, ui, closePanel, Modifier.align(Alignment.CenterEnd))
        }

        state.error?.let { message ->
            ErrorCard(message, Modifier.align(Alignment.Center)) {
                SecondaryButton("Назад", onClose, Modifier.focusRequester(ui.errorButton))
            }
        }
    }
}

/** OSD: title and clock at the top, timeline and controls at the bottom (the drawer takes their place). */
@Composable
internal fun OsdLayer(
    state: PlaybackUiState,
    info: PlayerInfo?,
    media: MediaInfo?,
    ui: PlayerUiState,
    tour: TourInfo?,
    spans: List<MediaSegment>,
    onTogglePlay: () -> Unit,
    onPanel: (PlayerPanel) -> Unit,
    onDrawer: () -> Unit,
) {
    // While scrubbing, the timeline and times follow the target rather than the playhead.
    val position = ui.scrubTarget ?: state.positionMs
    Box(Modifier.fillMaxSize()) {
        OsdTop(
            tour?.label ?: info?.label.orEmpty(),
            tour?.title ?: info?.title ?: state.title,
            if (tour != null) info?.title else info?.subtitle,
            info?.qualities?.takeIf { it.isNotEmpty() }?.joinToString(" · "),
            Modifier
                .align(Alignment.TopStart)
                .background(Brush.verticalGradient(*OsdColors.TopShade.toTypedArray()))
                .padding(start = 48.dp, end = 48.dp, top = 28.dp, bottom = 40.dp),
        )
        if (!ui.drawer) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(*OsdColors.BottomShade.toTypedArray()))
                    .padding(start = 48.dp, end = 48.dp, top = 60.dp, bottom = 18.dp),
            ) {
                Row(Modifier.fillMaxWidth()) {
                    val times = AppType.MonoMeta.copy(color = OsdColors.Text, fontSize = 11.sp)
                    BasicText(formatTime(position), style = times, modifier = Modifier.weight(1f))
                    // Time left, once the duration is known.
                    if (state.durationMs > 0) BasicText("−" + formatTime((state.durationMs - position).coerceAtLeast(0)), style = times)
                }
                Timeline(
                    position,
                    state.durationMs,
                    state.bufferedMs,
                    info?.chaptersMs.orEmpty(),
                    spans,
                    ui.timelineFocused,
                    Modifier
                        .focusRequester(ui.timeline)
                        .focusProperties { down = ui.playPause }
                        .onFocusChanged { ui.timelineFocused = it.isFocused }
                        .focusable(),
                )
                Row(
                    Modifier.padding(top = 12.dp).onKeyEvent(PlayerScreenOsdKeyHandler(ui.drawer, onDrawer)),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OsdPlayButton(state.engineState.playWhenReady, onTogglePlay, Modifier.focusRequester(ui.playPause))
                    osdChips(state, media).forEach { (panel, model) ->
                        OsdChip(model, { onPanel(panel) }, Modifier.focusRequester(ui.chips.getValue(panel)))
                    }
                }
                if (info != null) {
                    PeekHint(
                        if (info.isEpisode) "СЕРИИ СЕЗОНА" else "О ФИЛЬМЕ",
                        Modifier.align(Alignment.CenterHorizontally).padding(top = 10.dp),
                    )
                }
            }
        }
    }
}

/** One chip per panel: the audio and subtitle tracks in use, the quality and the engine. */
private fun osdChips(state: PlaybackUiState, media: MediaInfo?): List<Pair<PlayerPanel, OsdChipModel>> {
    val audio = media?.audio?.firstOrNull { it.index == state.selection.audioStreamIndex }
    val subtitle = media?.subtitles?.firstOrNull { it.index == state.selection.subtitleStreamIndex }
    val quality = state.maxBitrate?.let { cap ->
        QualityCaps.ALL.firstOrNull { it.first == cap }?.let { "${it.second}p" } ?: "до ${cap / 1_000_000} Мбит/с"
    } ?: "Оригинал"
    val direct = state.playMethod == null || state.playMethod == PlayMethod.DIRECT_PLAY
    val engine = when (val name = state.engine) {
        "exo" -> "ExoPlayer"
        "vlc" -> "VLC"
        null -> "—"
        else -> name
    }
    return listOf(
        PlayerPanel.Tracks to OsdChipModel(AppColors.Pink, "tracks", audio?.let { MediaLabels.audioLabel(it) } ?: "Аудио"),
        PlayerPanel.Subtitles to OsdChipModel(AppColors.Yellow, "subtitles", subtitle?.let { MediaLabels.subtitleLabel(it) } ?: "Субтитры выкл"),
        PlayerPanel.Quality to OsdChipModel(AppColors.Blue, "quality", quality),
        PlayerPanel.Diagnostics to OsdChipModel(if (direct) AppColors.Green else AppColors.Orange, "engine", engine),
    )
}

/** The open side panel: tracks, subtitles, quality or diagnostics. */
@Composable
internal fun PanelLayer(
    panel: PlayerPanel,
    state: PlaybackUiState,
    info: PlayerInfo?,
    media: MediaInfo?,
    tracks: PlayerTracks,
    style: SubtitleStyle,
    session: PlaybackSession,
    model: PlayerViewModel,
    ui: PlayerUiState,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val (title, dot) = when (panel) {
        PlayerPanel.Tracks -> "ДОРОЖКИ" to AppColors.Pink
        PlayerPanel.Subtitles -> "СУБТИТРЫ" to AppColors.Yellow
        PlayerPanel.Quality -> "КАЧЕСТВО" to AppColors.Blue
        PlayerPanel.Diagnostics -> "ДИАГНОСТИКА" to AppColors.Green
    }
    SidePanel(title, dot, "Назад — закрыть", ui.panelInitial, modifier) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (panel) {
                PlayerPanel.Tracks -> TracksPanel(info, tracks, state.selection, ui, session, onClose)
                PlayerPanel.Subtitles -> SubtitlePanel(media, style, state.selection, tracks, ui, session, model, onClose)
                PlayerPanel.Quality -> QualityPanel(state, ui, model, onClose)
                PlayerPanel.Diagnostics -> DiagnosticsPanel(state, media, onClose, ui, model, session)
            }
        }
    }
}

/** Hides the OSD with its drawer and panel; focus goes to the next-episode prompt when one shows. */
internal fun hideOsd(ui: PlayerUiState, next: NextEpisode?) {
    ui.osd = false
    ui.drawer = false
    ui.panel = null
    ui.focus(if (next != null) ui.nextPlay else ui.root)
}

/**
 * Back closes the innermost layer: the debug menu, a panel, the drawer, the OSD, then the skip
 * button or the next-episode prompt; with nothing open, or on an error, it leaves the player.
 */
internal fun back(
    ui: PlayerUiState,
    next: NextEpisode?,
    skip: Skippable?,
    itemId: UUID?,
    onExit: () -> Unit,
    state: State<PlaybackUiState>,
) {
    when {
        state.value.error != null -> onExit()
        ui.debugMenu -> ui.debugMenu = false
        ui.panel != null -> {
            ui.panel = null
            ui.panelFrom?.let { ui.focus(it) }
        }
        ui.drawer -> {
            ui.drawer = false
            ui.focus(ui.playPause)
        }
        ui.osd -> hideOsd(ui, next)
        skip != null -> {
            ui.skipHidden = ui.skipHidden.plus(itemId, skip.segment)
            ui.focus(ui.root)
        }
        next != null -> {
            ui.nextDismissedFor = itemId
            ui.focus(ui.root)
        }
        else -> onExit()
    }
}

/**
 * Moves the scrub target one step in [direction] from the target, or from the playhead: 10 s a
 * press, 30 s once the key is held past 10 repeats, 60 s past 30. The seek waits for
 * seekToScrubTarget.
 */
internal fun scrub(ui: PlayerUiState, state: State<PlaybackUiState>, direction: Int, repeat: Int) {
    val st = state.value
    val step = when {
        repeat < 10 -> 10_000L
        repeat < 30 -> 30_000L
        else -> 60_000L
    }
    val from = ui.scrubTarget ?: st.positionMs
    val end = if (st.durationMs > 0) st.durationMs else Long.MAX_VALUE
    ui.scrubTarget = (from + direction * step).coerceIn(0L, end)
    ui.scrubVersion++
}

/** Skips [item]'s segment to its end and marks it skipped; an automatic skip leaves a notice. */
internal fun skipPart(ui: PlayerUiState, itemId: UUID?, session: PlaybackSession, item: Skippable?, auto: Boolean) {
    val segment = item?.segment ?: return
    ui.skipped = ui.skipped.plus(itemId, segment)
    session.seekTo(segment.endMs)
    if (auto && itemId != null) {
        ui.notice = "ПРОПУЩЕНО: " + skipNoun(segment.kind).uppercase() to itemId
        ui.noticeVersion++
    }
}

/** What a skip button skips, in the accusative: «Пропустить заставку». */
private fun skipNoun(kind: SegmentKind): String = when (kind) {
    SegmentKind.Intro -> "заставку"
    SegmentKind.Recap -> "пересказ"
    SegmentKind.Preview -> "превью"
    SegmentKind.Outro -> "титры"
    SegmentKind.Commercial -> "рекламу"
}

/** "12:05", or "1:02:05" from an hour on. */
private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}
