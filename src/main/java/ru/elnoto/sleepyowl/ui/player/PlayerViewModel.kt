package ru.elnoto.sleepyowl.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe
import ru.elnoto.sleepyowl.playback.core.EngineSelector
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackSessionFactory
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.model.CardMapper
import java.util.UUID

class PlayerViewModel(
    private val factory: PlaybackSessionFactory,
    val selector: EngineSelector,
    probe: AndroidCapabilitiesProbe,
    private val library: LibraryRepository,
    private val cards: CardMapper,
    private val prefs: PlaybackPreferences,
) : ViewModel() {

    /**
     * Replaced by play() before the previous session is released, so observers see a new session
     * rather than an intermediate null.
     */
    private val _session = MutableStateFlow<PlaybackSession?>(null)
    val session: StateFlow<PlaybackSession?> = _session.asStateFlow()

    /** Сведения о текущем элементе для заголовка плеера. */
    private val _info = MutableStateFlow<PlayerInfo?>(null)
    val info: StateFlow<PlayerInfo?> = _info.asStateFlow()
    private var infoJob: Job? = null

    /** Серии текущего сезона и соседние серии. */
    private val _season = MutableStateFlow<SeasonEpisodes?>(null)
    val season: StateFlow<SeasonEpisodes?> = _season.asStateFlow()

    /** Сегменты текущего элемента. */
    private val _segments = MutableStateFlow<PlayerSegments?>(null)
    val segments: StateFlow<PlayerSegments?> = _segments.asStateFlow()

    private var segmentsJob: Job? = null

    /**
     * Cleared together with the session in release(), and only when that session is still the
     * current one.
     */
    private var startedFor: Screen.Player? = null

    /** Стиль субтитров из настроек. */
    val subtitleStyle: StateFlow<SubtitleStyle> =
        prefs.subtitleStyle.stateIn(viewModelScope, SharingStarted.Eagerly, SubtitleStyle())

    /** Умолчания воспроизведения из настроек. */
    internal val defaults: StateFlow<PlaybackDefaults> =
        prefs.defaults.stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackDefaults())

    /**
     * The bitrate cap is passed to new sessions only after a quality has been chosen, so a null
     * maxBitrate is passed on as well.
     */
    private var qualityChosen = false
    private var maxBitrate: Int? = null

    /**
     * План пропусков текущего элемента: его сегменты через планировщик, по длительности из движка
     * и умолчаниям. Титры ведут к карточке следующей серии, только когда она есть.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val skipPlan: StateFlow<SkipPlan?> = combine(
        _segments,
        _session.flatMapLatest { it?.state ?: flowOf(null) }.map { it?.durationMs ?: 0L }.distinctUntilChanged(),
        defaults,
        _season,
    ) { segments, durationMs, defaults, season ->
        segments?.let { skipPlanOf(it.segments, durationMs, defaults, season?.nextEpisode != null) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Releases the given session. Shared state is cleared only if that session is still current,
     * so releasing an old one leaves a newer session intact.
     */
    private fun release(target: PlaybackSession? = _session.value) {
        target?.release()
        // Сбрасываем только если за это время не стартовала другая сессия.
        if (_session.value === target) {
            _session.value = null
            startedFor = null
        }
    }

    override fun onCleared() = release()

    fun setSubtitleStyle(style: SubtitleStyle) {
        // Применяем к текущей сессии.
        _session.value?.setSubtitleStyle(style)
        // Сохраняем в настройках.
        viewModelScope.launch { prefs.setSubtitleStyle(style) }
    }

    /** Starts [screen] once: a recomposition or a return to the same screen keeps the running session. */
    fun start(screen: Screen.Player) {
        if (startedFor == screen && _session.value != null) return
        startedFor = screen
        play(screen.itemId, screen.engine, screen.startPositionMs, screen.streams, screen.startFraction)
    }

    /** Качество для этого просмотра: поток перезапускается с этим пределом, null — оригинал. */
    fun setQuality(bitrate: Int?) {
        qualityChosen = true
        maxBitrate = bitrate
        _session.value?.setMaxBitrate(bitrate)
    }

    fun play(
        itemId: UUID,
        engine: EngineId?,
        startMs: Long,
        selection: StreamSelection?,
        startFraction: Double?,
    ) {
        // Order: the new session is published, then the old one is released, then playback starts.
        val previous = _session.value
        val newSession = PlaybackSession(
            factory.session,
            factory.selector,
            factory.probe,
            factory.prefs,
            viewModelScope,
        )
        // Carries the chosen quality over to the next item.
        if (qualityChosen) newSession.setMaxBitrate(maxBitrate)
        _session.value = newSession
        previous?.release()
        // A fraction of the runtime, when given, replaces the start position.
        if (startFraction == null) newSession.start(itemId, engine, startMs, selection)
        else viewModelScope.launch(loadFailed) {
            val runtimeMs = library.item(itemId).runtimeMs ?: 0L
            if (_session.value === newSession) newSession.start(itemId, engine, (runtimeMs * startFraction).toLong(), selection)
        }
        // Сегменты: сбрасываем устаревшие и загружаем для нового элемента.
        segmentsJob?.cancel()
        // Replaying the same item keeps its segments until the reload finishes. A different item
        // clears them, so the old item's segments never apply.
        if (_segments.value?.itemId != itemId) _segments.value = null
        segmentsJob = viewModelScope.launch(loadFailed) { loadSegments(itemId) }
        // Сведения: сбрасываем устаревшие и загружаем в фоне.
        infoJob?.cancel()
        if (_info.value?.id != itemId) _info.value = null
        infoJob = loadInfo(itemId)
    }

    /** A failed segments or info load leaves that part empty; playback shows its own error. */
    private val loadFailed = CoroutineExceptionHandler { _, t -> Log.w(t, "Player: load failed") }

    private suspend fun loadSegments(itemId: UUID) {
        _segments.value = PlayerSegments(itemId, library.segments(itemId))
    }

    /**
     * Info is published before episodes are fetched. Items without a series clear season and
     * allEpisodes.
     */
    private fun loadInfo(itemId: UUID): Job = viewModelScope.launch(loadFailed) {
        val item = library.item(itemId)
        _info.value = buildPlayerInfo(cards, library.details(itemId))
        val seriesId = item.seriesId ?: run {
            _season.value = null
            allEpisodes = emptyList()
            return@launch
        }
        val all = library.episodes(seriesId)
        // Set before the season is built so playEpisode can find neighbours while mapping runs.
        allEpisodes = all
        // Маппинг — вне главного потока.
        _season.value = withContext(Dispatchers.Default) { buildSeasonEpisodes(cards, item, all) }
    }

    fun playEpisode(itemId: UUID) {
        // Дорожки не переносим: выбираются заново.
        // Возобновляем с сохранённой точки, только если просмотрено <90% (иначе с начала).
        val episode = allEpisodes.firstOrNull { it.id == itemId } ?: return
        val progress = episode.user.progress
        // Progress 0.5 resumes at positionMs. Progress 0.95 or null starts at 0.
        val startMs = if (progress != null && progress < 0.9f) episode.user.positionMs else 0L
        play(itemId, null, startMs, null, null)
    }

    /** Все серии сериала — источник списка и переключения между ними. */
    private var allEpisodes: List<ItemSummary> = emptyList()
}
