/*
 * Runs one playback of a Jellyfin item. It loads the item and picks its audio and subtitle
 * streams, ranks the engines, asks the server for PlaybackInfo and builds a direct or transcoded
 * stream URL. It then creates an engine and reports start, progress and stop back to the server.
 * Everything the UI sees goes through one PlaybackUiState flow. Each call to launchEngine bumps a
 * generation counter, cancels the old engine's jobs and releases that engine, and every loop and
 * event handler drops work tagged with an older generation. Engine errors and the watchdogs lead
 * to onEngineEvent, which falls back to the next untried ranked engine, then to a forced transcode
 * on the same engine, then to the error state. start must run first, because item and source are
 * lateinit and are only set there.
 */
package ru.elnoto.sleepyowl.playback.core

import android.os.SystemClock
import android.widget.FrameLayout
import java.net.URLDecoder
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jellyfin.sdk.api.client.extensions.hlsSegmentApi
import org.jellyfin.sdk.api.client.extensions.mediaInfoApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.videosApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaStream
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.PlayMethod
import org.jellyfin.sdk.model.api.PlaybackInfoDto
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackProgressInfo
import org.jellyfin.sdk.model.api.PlaybackStartInfo
import org.jellyfin.sdk.model.api.PlaybackStopInfo
import org.jellyfin.sdk.model.api.RepeatMode
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.AndroidVideoOutput
import ru.elnoto.sleepyowl.playback.api.EngineError
import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.EngineStats
import ru.elnoto.sleepyowl.playback.api.ExternalSubtitle
import ru.elnoto.sleepyowl.playback.api.LoadRequest
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyleable
import ru.elnoto.sleepyowl.playback.api.Verdict
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.api.stream
import ru.elnoto.sleepyowl.playback.api.streams
import ru.elnoto.sleepyowl.playback.api.videoStream
import ru.elnoto.sleepyowl.playback.exo.ExoEngine

/**
 * Owns the current engine and all per-session playback state. Public controls may be called from
 * the UI at any time, and each relaunch runs as a coroutine in scope.
 */
class PlaybackSession(
    val session: JellyfinSession,
    val selector: EngineSelector,
    val probe: AndroidCapabilitiesProbe,
    val prefs: PlaybackPreferences,
    val scope: CoroutineScope,
) {

    /**
     * Placeholder state until start resolves the item. Later code fills it only through copy()
     * calls on _state.
     */
    private val _state = MutableStateFlow(
        PlaybackUiState(
            "", true, null, "", EngineState(), 0L, 0L, -1L, null, null, null, false,
            null, null, null, StreamSelection(null, null), emptyList(), EngineStats(), emptyList(), null
        )
    )
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    /**
     * Null before the first launch, between releasing one engine and building the next in
     * launchEngine, and after release(). Controls that find it null do nothing.
     */
    var engine: PlaybackEngine? = null
        private set
    /**
     * Only read in launchEngine, so a host set later is attached to the next engine that is built,
     * not to the running one.
     */
    var videoHost: FrameLayout? = null
    /**
     * Collectors and loops of the current engine. launchEngine cancels and clears them on each
     * launch, and release() cancels them.
     */
    private val engineJobs = mutableListOf<Job>()
    /**
     * Bumped by every launch and by release(). Loops and event handlers compare the value they
     * captured with this one, so callbacks from a replaced engine are ignored.
     */
    private var generation = 0

    /**
     * Set in start before the first launch. Controls that reach item or source before that fetch
     * finishes throw UninitializedPropertyAccessException.
     */
    private lateinit var item: BaseItemDto
    private lateinit var source: MediaSourceInfo
    /**
     * Comes from the latest PlaybackInfo response and is sent with the start, progress and stop
     * reports.
     */
    private var playSessionId: String? = null
    private var selection = StreamSelection(null, null)
    var ranking: List<RankedEngine> = emptyList()
        private set
    /**
     * Engines launched since the last switchToAuto. Error fallback skips them, and a repeated add
     * is ignored.
     */
    private val tried = LinkedHashSet<EngineId>()
    /**
     * Once a forced transcode has been launched, a further engine error with no untried engine
     * left ends in fail instead of another transcode.
     */
    private var transcodeTried = false
    /**
     * Reset on every launch and set by FirstFrameRendered. It gates positionMs() and the stall
     * watchdog.
     */
    private var firstFrameSeen = false
    /**
     * Pairs each start report with at most one stop report.
     */
    private var reportedStart = false
    /**
     * When true, the stall watchdog only logs and onSelectionChanged keeps the current engine.
     * Error fallback still switches engines.
     */
    var manualEngine = false
    private var subtitleStyle = SubtitleStyle()
    /**
     * Only handed to an engine when launchEngine builds it.
     */
    var subtitleLift = 0f
    // Carried across an engine switch into the next engine.
    private var nextVideoPath: VideoPathSwitchable.Mode? = null
    /**
     * One-shot Dolby Vision choice for the next ExoEngine. It is cleared after each launch.
     */
    private var nextDolbyVision: Boolean? = null
    private var maxBitrate: Int? = null // this session's bitrate cap; null = original
    private var maxBitrateSet = false   // a bitrate was set explicitly
    /**
     * Set by switchToAuto so the next launch uses the default Dolby Vision setting instead of
     * inheriting the outgoing engine's. launchEngine resets it.
     */
    private var defaultDolbyVision = false
    private var defaults = PlaybackDefaults()
    /**
     * Method of the current stream. It decides between live track switching and a restart, and
     * whether stop also ends server encoding.
     */
    private var playMethod = PlayMethod.DIRECT_PLAY
    /**
     * Position returned by positionMs() until the first frame, so a relaunch during loading keeps
     * the requested start instead of the new engine's zero.
     */
    private var launchPositionMs = 0L
    /**
     * Starts at 0, so the watchdog's five-second seek grace only applies after a real seek.
     */
    private var lastSeekAt = 0L

    /** Series id when present, so the track choice carries across episodes. */
    private fun memoryKey(): UUID = item.seriesId ?: item.id

    /**
     * @param preferredEngine engine to start with, else the best-ranked one.
     * @param startPositionMs position to start from.
     * @param preferredOverride per-session stream override, else title memory.
     */
    fun start(
        itemId: UUID,
        preferredEngine: EngineId?,
        startPositionMs: Long,
        preferredOverride: StreamSelection? = null,
        maxBitrate: Double? = null,
    ) {
        // All setup runs in one coroutine, and any failure except cancellation ends in the error
        // state.
        scope.launch {
            try {
                // Waits for stop reports still pending from any released session, so the server
                // receives the old stop before this start.
                synchronized(pendingStops) { pendingStops.toList() }.joinAll()
                _state.update { it.copy(loading = true, error = null) }
                // Defaults and subtitle style are read once per start.
                defaults = prefs.defaults.first()
                subtitleStyle = prefs.subtitleStyle.first()
                item = session.call { session.api.userLibraryApi.getItem(itemId = itemId).content }
                _state.update { it.copy(title = item.name.orEmpty()) }
                // Only the first media source is used. An empty list throws, which the catch below
                // turns into the error state.
                source = item.mediaSources.orEmpty().first()
                // A bitrate the user picked through setMaxBitrate wins over the caller's value,
                // and that one over the default from the settings.
                // The fraction is dropped: 8_000_000.9 becomes 8_000_000.
                if (!maxBitrateSet) this@PlaybackSession.maxBitrate = maxBitrate?.toInt() ?: defaults.maxBitrate
                // Precedence is the caller's override, then the remembered choice for the series
                // or item, then the source's default streams.
                selection = preferredOverride ?: rememberedSelection()
                        ?: StreamSelection(source.defaultAudioStreamIndex, source.defaultSubtitleStreamIndex)
                ranking = selector.rank(source, selection, probe.capabilities)
                _state.update {
                    it.copy(selection = selection, ranking = ranking, itemId = item.id, seriesId = item.seriesId,
                        source = source, maxBitrate = this@PlaybackSession.maxBitrate)
                }
                if (preferredEngine != null) manualEngine = true
                // Falls back from the requested engine to the first ranked engine whose verdict is
                // not No, then to the top engine even if it is No. An empty ranking throws and
                // ends in fail.
                val provider = preferredEngine?.let { selector.provider(it) }
                    ?: ranking.firstOrNull { it.verdict !is Verdict.No }?.provider
                    ?: ranking.first().provider
                launchEngine(provider, startPositionMs, false, "автовыбор")
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                fail("Ошибка запуска воспроизведения", t)
            }
        }
    }

    // --- controls ---

    fun togglePlayPause() {
        val e = engine ?: return
        // Decides from playWhenReady, not the phase, so a buffering engine that wants to play is
        // paused.
        if (e.state.value.playWhenReady) e.pause() else e.play()
        // Reports at once, so the server sees the paused state without waiting for the ten-second
        // tick.
        scope.launch { reportProgress() }
    }

    fun seekTo(positionMs: Long) {
        val e = engine ?: return
        // A duration of zero or less counts as unknown and leaves the upper bound open. For
        // example, -500 becomes 0 either way, and 9_000 with duration 5_000 becomes 5_000.
        val target = positionMs.coerceIn(
            0,
            e.durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
        // If no other usable engine exists, the seek is still sent to the non-seekable engine
        // below.
        if (!e.isSeekable) {
            // Non-seekable engine: switch to the next usable engine at the target position.
            val next =
                ranking.firstOrNull { it.provider.id != e.id && it.verdict !is Verdict.No }?.provider
            if (next != null) {
                // The identity check drops the switch if another launch replaced the engine before
                // this coroutine ran.
                scope.launch(launchFailed) { if (engine === e) launchEngine(next, target, false, "перемотка") }
                return
            }
        }
        // Remember when, so the stall watchdog does not take the post-seek pause for a hang.
        lastSeekAt = SystemClock.elapsedRealtime()
        e.seekTo(target)
        scope.launch { reportProgress() }
    }

    /** Null = original (direct play). */
    fun setMaxBitrate(maxBitrate: Int?) {
        // Set even when the value is unchanged, so a later start keeps the user's choice over the
        // caller's and the default.
        maxBitrateSet = true
        if (maxBitrate == this.maxBitrate) return
        this.maxBitrate = maxBitrate
        _state.update { it.copy(maxBitrate = maxBitrate) }
        val e = engine ?: return
        // Relaunches the same engine, because the cap only takes effect through a new PlaybackInfo
        // request.
        val next = selector.provider(e.id)
        val pos = positionMs()
        // Shown in kbit/s: 8_000_000 becomes 8000.
        val reason = if (maxBitrate == null) "качество: оригинал" else "качество: до ${maxBitrate / 1000} кбит/с"
        scope.launch(launchFailed) { launchEngine(next, pos, false, reason) }
    }

    fun setSubtitleStyle(subtitleStyle: SubtitleStyle) {
        if (subtitleStyle == this.subtitleStyle) return
        this.subtitleStyle = subtitleStyle
        // For an engine that is not SubtitleStyleable, the stored style waits until launchEngine
        // applies it to the next engine.
        val e = engine as? SubtitleStyleable ?: return
        // Restarts only when subtitles are on. With subtitles off, the new style simply applies at
        // the next launch.
        if (!e.setSubtitleStyle(subtitleStyle) && selection.subtitleStreamIndex != null) {
            restartCurrent("вид субтитров") // engine can't restyle live
        }
    }

    fun switchEngine(
        engineId: String,
        path: VideoPathSwitchable.Mode? = null,
        useDolbyVisionDecoder: Boolean? = null,
    ) {
        // The position is read before the coroutine runs, so the new engine starts where the user
        // was when choosing.
        val pos = positionMs()
        scope.launch(launchFailed) {
            manualEngine = true
            // These one-shot values are consumed and cleared by launchEngine.
            if (path != null) nextVideoPath = path
            if (useDolbyVisionDecoder != null) nextDolbyVision = useDolbyVisionDecoder
            launchEngine(selector.provider(EngineId(engineId)), pos, false, "движок выбран вручную")
        }
    }

    /** Relaunches [engine]'s provider at the current position, so a setting changed on it applies. */
    fun restart(engine: PlaybackEngine) {
        // Uses the engine passed in, not necessarily the current one, to pick the provider. The
        // position is still the current session position.
        val provider = selector.provider(engine.id)
        val pos = positionMs()
        scope.launch(launchFailed) { launchEngine(provider, pos, false, "перезапуск ${engine.id}") }
    }

    /** Ручной выбор движка по его id. */
    fun useEngine(engineId: String) = switchEngine(engineId)

    /** Back to the automatic choice: the top-ranked engine, from the current position. */
    fun useAutoEngine() {
        // Does nothing before start has produced a ranking.
        val top = ranking.firstOrNull() ?: return
        val pos = positionMs()
        scope.launch(launchFailed) { switchToAuto(top, pos) }
    }

    /**
     * Переключение на авто-план с указанной позиции: сбрасывает ручной выбор и
     * запускает движок из ранжирования с его вердиктом в качестве причины.
     */
    suspend fun switchToAuto(engine: RankedEngine, position: Long) {
        // Clearing tried and transcodeTried gives the whole fallback chain a fresh run. The
        // default video path and defaultDolbyVision stop the next engine from inheriting the
        // outgoing one's settings.
        tried.clear()
        transcodeTried = false
        nextVideoPath = defaults.videoPath
        nextDolbyVision = null
        defaultDolbyVision = true
        manualEngine = false
        launchEngine(engine.provider, position, false, engine.verdict.describe())
    }

    /**
     * Ручной запуск транскода с указанной позиции.
     */
    suspend fun forceTranscode(provider: EngineProvider, position: Long) {
        // Leaves tried alone. launchEngine marks transcodeTried, so a later error will not retry a
        // transcode.
        launchEngine(provider, position, true, "транскод вручную")
    }

    fun selectAudio(index: Int) {
        selection = selection.copy(audioStreamIndex = index)
        // The pick is remembered per series (or item), like the choice on the details screen.
        source.stream(index)?.let { stream -> scope.launch { prefs.rememberAudio(memoryKey(), pick(stream)) } }
        onSelectionChanged("аудиодорожка") { it.selectAudio(index) }
    }

    /** Null turns subtitles off. */
    fun selectSubtitle(index: Int?) {
        selection = selection.copy(subtitleStreamIndex = index)
        val stream = source.stream(index)
        // Subtitles turned off are remembered as a null pick. An index that matches no stream is
        // applied but not remembered.
        if (index == null || stream != null) scope.launch { prefs.rememberSubtitle(memoryKey(), stream?.let { pick(it) }) }
        onSelectionChanged("субтитры") { it.selectSubtitle(index) }
    }

    /** При уходе приложения в фон: пауза, отправка прогресса и сигнал об изменении пользовательских данных. */
    fun pauseInBackground() {
        val e = engine ?: return
        e.pause()
        scope.launch {
            reportProgress()
            // Sent after the progress report, so user data is refreshed once the final position is
            // on the server.
            session.bumpUserData(item.id)
        }
    }

    fun restartCurrent(reason: String) {
        // Does nothing when no engine is running.
        val provider = engine?.let { selector.provider(it.id) }
            ?: return
        val pos = positionMs()
        scope.launch(launchFailed) { launchEngine(provider, pos, false, reason) }
    }

    /** Direct play switches tracks live; otherwise the stream is restarted. */
    fun onSelectionChanged(reason: String, applyLive: (PlaybackEngine) -> Unit) {
        // Re-ranks first, since the chosen streams change each engine's verdict.
        ranking = selector.rank(source, selection, probe.capabilities)
        _state.update {
            it.copy(
                selection = selection,
                ranking = ranking)
        }
        val e = engine ?: return
        // Prefer a better-ranked untried engine when the new selection favours it.
        val current = ranking.firstOrNull { it.provider.id == e.id }
        // Either the current engine or the best untried one, whichever ranks first. If the current
        // engine comes first, no switch happens.
        val next =
            ranking.firstOrNull { it.provider.id == e.id || it.provider.id !in tried }
        // Switches only in automatic mode, and only when the other engine's verdict scores
        // strictly lower than the current one's.
        if (!manualEngine && current != null && next != null &&
            next.provider.id != e.id &&
            EngineSelector.score(next.verdict) < EngineSelector.score(current.verdict) // better = lower score
        ) {
            val pos = positionMs()
            log("$reason: ${next.provider.id} теперь подходит лучше (${next.verdict.describe()})")
            scope.launch(launchFailed) { launchEngine(next.provider, pos, false, reason) }
            return
        }
        // Direct play can switch tracks in place. A transcode has the streams fixed in its server
        // request, so it is restarted below with the new selection.
        if (playMethod == PlayMethod.DIRECT_PLAY) {
            applyLive(e)
            return
        }
        restartCurrent(reason)
    }

    fun log(line: String) {
        Log.i(line)
        // The history keeps only the last 20 lines.
        _state.update { it.copy(history = (it.history + line).takeLast(20)) }
    }

    fun release() {
        // Invalidates loops and events of the released engine before anything else runs.
        generation++ // invalidate in-flight callbacks of the released engine
        val e = engine
        engine = null
        for (j in engineJobs) j.cancel()
        if (e != null) {
            // the released engine's last position is reported as the stop point
            val stopMs = e.positionMs
            // GlobalScope with NonCancellable lets the stop report outlive this session's scope,
            // for example when the screen closes.
            val job = GlobalScope.launch { withContext(NonCancellable) { reportStop(stopMs) } }
            // start of any later session waits on this set, and each job removes itself when done.
            pendingStops.add(job) // tracked until the stop report completes
            job.invokeOnCompletion { pendingStops.remove(job) }
        }
        e?.release()
    }

    // ---- internals ----

    /** A relaunch that fails, such as on a refused or lost PlaybackInfo call, ends in the error state. */
    private val launchFailed = CoroutineExceptionHandler { _, t -> fail("Ошибка запуска воспроизведения", t) }

    private fun fail(message: String, t: Throwable?) {
        Log.e(t, message)
        log("$message: ${t?.message ?: ""}")
        // Clears loading, so the UI leaves the spinner and shows the message with the throwable's
        // text on a second line, or nothing after it when there is no text.
        _state.update { it.copy(loading = false, error = "$message\n${t?.message ?: ""}") }
    }

    /**
     * Replaces the current engine with one from provider, starting at startMs. Callers run it
     * inside a coroutine whose handler or catch reports failures.
     */
    private suspend fun launchEngine(
        provider: EngineProvider,
        startMs: Long,
        forceTranscode: Boolean,
        reason: String,
    ) {
        // Captured before the network call. A newer launch that bumps the counter meanwhile makes
        // this one stop at the superseded check.
        val gen = ++generation
        for (j in engineJobs) j.cancel()
        engineJobs.clear()
        val previousEngine = engine
        if (previousEngine != null) {
            // inherit the outgoing engine's settings (path / DV) into the next one
            if (nextVideoPath == null) {
                nextVideoPath = (previousEngine as? ExoEngine)?.pathMode
            }
            if (nextDolbyVision == null && !defaultDolbyVision) nextDolbyVision =
                (previousEngine as? ExoEngine)?.useDolbyVisionDecoder
            // Runs while engine still points at the old one, so positionMs() gives its position.
            // The stop is reported before the next start.
            reportStop(positionMs())
            previousEngine.release()
        }
        // Until the new engine is assigned, controls do nothing and positionMs() falls back to
        // launchPositionMs.
        engine = null

        launchPositionMs = startMs
        // Every launch counts as tried, including manual and restart launches.
        tried += provider.id
        if (forceTranscode) transcodeTried = true
        _state.update { it.copy(loading = true, engine = provider.id.value, engineReason = reason, manualEngine = manualEngine, error = null) }

        log("Запуск ${provider.id} с ${startMs / 1000} с ($reason)${if (forceTranscode) ", принудительный транскод" else ""}")
        val sessionInfo = session.requireSession()
        // The device profile comes from this provider, so the server answers for what this engine
        // can play.
        val profile = provider.deviceProfile(probe.capabilities)
        // The request carries the current bitrate cap and stream selection. Ticks are 100 ns
        // units, so 90_000 ms is sent as 900_000_000.
        val response = session.call {
            session.api.mediaInfoApi.getPostedPlaybackInfo(
                itemId = item.id,
                data = PlaybackInfoDto(
                    userId = sessionInfo.userId,
                    maxStreamingBitrate = maxBitrate,
                    startTimeTicks = startMs * 10_000,
                    audioStreamIndex = selection.audioStreamIndex,
                    subtitleStreamIndex = selection.subtitleStreamIndex,
                    mediaSourceId = source.id,
                    deviceProfile = profile,
                    enableDirectPlay = !forceTranscode,
                    enableDirectStream = !forceTranscode,
                )
            ).content
        }
        // A newer launch took over while this request was running, so nothing is built and the
        // engine it set is left in place.
        if (gen != generation) return // superseded launch
        // error() throws IllegalStateException, which ends in the error state through the caller's
        // handler.
        response.errorCode?.let { error("Сервер отказал: $it") }
        val servedSource = response.mediaSources.firstOrNull()
            ?: error("PlaybackInfo без медиаисточника")
        playSessionId = response.playSessionId

        // Direct play requests the file unchanged (static) from the served source. Every other
        // response is played from transcodingUrl and recorded as TRANSCODE.
        val streamUrl = if (servedSource.supportsDirectPlay && !forceTranscode) {
            playMethod = PlayMethod.DIRECT_PLAY
            session.authorizedUrl(
                session.api.videosApi.getVideoStreamUrl(
                    itemId = item.id,
                    static = true,
                    mediaSourceId = servedSource.id,
                    playSessionId = playSessionId,
                    tag = servedSource.eTag,
                    deviceId = session.api.deviceInfo.id,
                )
            )
        } else {
            val transcodingUrl = servedSource.transcodingUrl
                ?: error("Сервер не предложил ни прямого воспроизведения, ни транскода")
            playMethod = PlayMethod.TRANSCODE
            session.authorizedUrl(transcodingUrl)
        }

        // Transcode reasons from the server, for the log.
        val reasons = servedSource.transcodingUrl?.let {
            // Taken from transcodingUrl whenever the server sent one, even during direct play. The
            // value is URL-decoded, so A%2CB becomes A,B.
            Regex("TranscodeReasons=([^&]+)").find(it)?.groupValues?.get(1)
                ?.let { v -> URLDecoder.decode(v, "UTF-8") }
        }
        val hostUrl = streamUrl.toHttpUrlOrNull()
        val host = if (hostUrl != null) "${hostUrl.scheme}://${hostUrl.host}:${hostUrl.port}" else streamUrl
        log("${provider.id}: $playMethod через $host${reasons?.let { " (причины транскода: $it)" } ?: ""}")

        // Only subtitles the server delivers as separate files with a URL are passed on, each with
        // an authorized URL.
        val externalSubtitles = (servedSource.mediaStreams ?: emptyList()).filter {
            it.type == MediaStreamType.SUBTITLE && it.deliveryMethod == SubtitleDeliveryMethod.EXTERNAL &&
                    it.deliveryUrl != null
        }.mapTo(ArrayList()) {
            ExternalSubtitle(
                it.index,
                session.authorizedUrl(
                    it.deliveryUrl!!
                ), it.codec, it.language, it.displayTitle
            )
        }

        val built = provider.create(probe.capabilities)
        (built as? ExoEngine)?.let {
            // Only ExoEngine takes a video path: the pending choice if there is one, else the
            // default. It is cleared below, so it applies once.
            it.pathMode = nextVideoPath ?: defaults.videoPath
            it.applyVideoPath()
        }
        nextVideoPath = null
        (built as? ExoEngine)?.useDolbyVisionDecoder = nextDolbyVision ?: defaults.dolbyVision
        // Style and lift are set before load, so the first subtitle rendered already uses them.
        val styleable = built as SubtitleStyleable
        styleable.setSubtitleStyle(subtitleStyle)
        styleable.setSubtitleLift(subtitleLift)
        // Resets the one-shot choices, so the next launch inherits from this engine unless told
        // otherwise.
        nextDolbyVision = null
        defaultDolbyVision = false
        engine = built
        // Cleared before the collectors start, so the watchdogs wait for this engine's own first
        // frame.
        firstFrameSeen = false
        videoHost?.let { (built as AndroidVideoOutput).attachVideo(it) }
        // Every collector and loop is tagged with gen, so they stop or ignore events once a later
        // launch bumps it.
        engineJobs += scope.launch { built.events.collect { onEngineEvent(gen, it) } }
        engineJobs += scope.launch {
            built.state.collect { st ->
                _state.update { it.copy(engineState = st) }
                // Audio-only sources never render a first frame: they count as started once ready.
                if (st.phase == EngineState.Phase.READY && source.videoStream == null) onEngineEvent(gen, EngineEvent.FirstFrameRendered)
            }
        }
        engineJobs += scope.launch { built.stats.collect { st -> _state.update { it.copy(stats = st) } } }
        engineJobs += scope.launch { tickLoop(gen) }
        engineJobs += scope.launch { stallWatchdog(gen) }
        engineJobs += scope.launch { firstFrameWatchdog(gen) }
        _state.update { it.copy(playMethod = playMethod, transcodeReasons = reasons) }
        // The start position goes into load, so playback begins there rather than at 0.
        built.load(
            LoadRequest(
                streamUrl,
                playMethod,
                servedSource,
                startMs,
                selection.audioStreamIndex,
                selection.subtitleStreamIndex,
                externalSubtitles
            )
        )
        built.play()
        // Reported after play, with the method and session id of this launch.
        reportStart(startMs)
    }

    /**
     * Returns null when nothing remembered still applies, so start falls back to the source's
     * defaults.
     */
    private suspend fun rememberedSelection(): StreamSelection? {
        val tracks = prefs.tracks(memoryKey()) ?: return null
        val subtitleOff = tracks.subtitleOff
        // bestOf matches the remembered pick (language, title, codec) against this source's
        // streams.
        var audio = tracks.audio?.bestOf(source.streams(MediaStreamType.AUDIO)) { pick(it) }?.index
        var subtitle = if (!subtitleOff) {
            tracks.subtitle?.bestOf(source.streams(MediaStreamType.SUBTITLE)) { pick(it) }?.index
        } else null
        // If subtitles were remembered as off, a selection is still returned even when no audio
        // matched.
        if (audio == null && subtitle == null && !subtitleOff) return null
        log("Запомненные дорожки: аудио $audio, субтитры $subtitle")
        // Fills gaps from the source defaults. For example, audio matched at index 2 with no
        // subtitle memory gives (2, default subtitle), and subtitles remembered off with no audio
        // match give (default audio, null).
        if (audio == null) audio = source.defaultAudioStreamIndex
        if (!subtitleOff && subtitle == null) subtitle = source.defaultSubtitleStreamIndex
        return StreamSelection(audio, subtitle)
    }

    private fun onEngineEvent(gen: Int, event: EngineEvent) {
        // Events from a replaced engine are dropped.
        if (gen != generation) return
        when (event) {
            EngineEvent.FirstFrameRendered -> {
                firstFrameSeen = true
                _state.update { it.copy(loading = false) }
            }

            is EngineEvent.Error -> {
                val fromId = engine?.id
                val at = positionMs()
                val error = event.error
                log("Ошибка ${fromId ?: "null"}: ${error.kind} — ${error.message}")
                Log.w(error.cause, "Engine %s failed: %s", fromId, error.message)
                // Network errors skip switching engines and go straight to the transcode retry or
                // to fail. Other errors pick the first untried ranked engine whose verdict is not
                // No.
                val next = if (error.kind != EngineError.Kind.NETWORK) {
                    ranking.firstOrNull { it.provider.id !in tried && it.verdict !is Verdict.No }?.provider
                } else null
                scope.launch(launchFailed) {
                    when {
                        next != null -> launchEngine(next, at, false, "после ошибки ${fromId ?: "null"}")
                        // The same engine is retried once with a forced transcode, until
                        // switchToAuto resets the flag.
                        !transcodeTried && fromId != null ->
                            launchEngine(selector.provider(fromId), at, true, "после ошибки $fromId")
                        else -> fail("${error.kind}: ${error.message}", error.cause)
                    }
                }
            }
        }
    }

    private suspend fun firstFrameWatchdog(gen: Int) {
        // Audio-only sources never render a first frame.
        if (source.videoStream == null) return
        // Runs once, 60 s after launch. It becomes an error only if this launch is still current
        // and no frame has shown.
        delay(60_000)
        if (gen == generation && !firstFrameSeen) {
            onEngineEvent(
                gen,
                EngineEvent.Error(
                    EngineError(
                        EngineError.Kind.NO_VIDEO_OUTPUT,
                        "Нет первого кадра за 60 с",
                        null
                    )
                )
            )
        }
    }

    /** Reports a stall when the position stops moving or too many frames are dropped. */
    private suspend fun stallWatchdog(gen: Int) {
        val video = source.videoStream ?: return
        // The frame rate falls back from real to average to 25 and is clamped to 10–120 for the
        // drop threshold.
        val fps = (video.realFrameRate ?: video.averageFrameRate ?: 25f).coerceIn(10f, 120f)
        val dropped = ArrayDeque<Int>()
        var stuckMs = 0L
        var lastPos = -1L
        // Samples once a second for as long as this launch is current.
        while (scope.isActive && gen == generation) {
            delay(1000)
            val e = engine ?: return
            val st = e.state.value
            // Checks start only after the first frame and more than 5 s after the last seek.
            val settled = firstFrameSeen && SystemClock.elapsedRealtime() - lastSeekAt > 5000L
            if (st.playWhenReady && st.phase != EngineState.Phase.ENDED && settled) {
                val pos = e.positionMs
                // Only time in READY with a previous sample counts as stuck. Buffering, or any
                // advance, resets the counter.
                if (st.phase == EngineState.Phase.READY && lastPos >= 0L && pos <= lastPos) {
                    stuckMs += 1000L
                } else {
                    stuckMs = 0L
                }
                dropped.addLast(_state.value.stats.droppedFrames)
                // Up to 11 cumulative drop counts are kept, so last minus first covers the past 10
                // seconds. Before that it counts as 0.
                if (dropped.size > 11) dropped.removeFirst()
                val droppedIn10s = if (dropped.size > 10) dropped.last() - dropped.first() else 0
                val symptom = when {
                    stuckMs >= 8000L -> "играет, но позиция стоит ${stuckMs / 1000L} с"
                    // Triggers above 25% of the expected frames. At 24 fps that is more than 60
                    // drops in 10 s.
                    droppedIn10s > fps * 10f * 0.25 -> "пропущено $droppedIn10s кадров за 10 с"
                    else -> {
                        lastPos = pos
                        continue
                    }
                }
                // In automatic mode the stall becomes an engine error, which starts the fallback.
                // This watchdog ends, and the next launch starts its own.
                if (!manualEngine) {
                    onEngineEvent(
                        gen,
                        EngineEvent.Error(EngineError(EngineError.Kind.STALLED, "Застой: $symptom", null))
                    )
                    return
                }
                log("Застой ${e.id}: $symptom (движок выбран вручную, не переключаю)")
                // In manual mode it only logs, then resets the counters so the same symptom has to
                // build up again before the next log line.
                dropped.clear()
                lastPos = pos
                stuckMs = 0L
            } else {
                // Paused, ended or unsettled playback clears all counters.
                dropped.clear()
                stuckMs = 0L
                lastPos = -1L
            }
        }
    }

    private suspend fun tickLoop(gen: Int) {
        var sinceReport = 0L
        while (scope.isActive && gen == generation) {
            // Ends when no engine is running, for example during a relaunch. The next launch
            // starts its own loop.
            val target = engine ?: break
            // Refreshes position, duration and buffer every 500 ms.
            _state.update { s ->
                s.copy(
                    positionMs = positionMs(),
                    durationMs = target.durationMs,
                    bufferedMs = target.bufferedPositionMs
                )
            }
            delay(500)
            sinceReport += 500
            // Progress goes to the server after every 20 ticks, about every 10 s.
            if (sinceReport >= 10_000) {
                reportProgress(); sinceReport = 0
            }
        }
    }

    /**
     * Before the first frame, returns the position the launch asked for instead of the engine's.
     */
    fun positionMs(): Long = engine
        ?.takeIf { firstFrameSeen }?.positionMs ?: launchPositionMs

    private suspend fun reportStart(startMs: Long) {
        // Set before the call, so a failed start report still allows a stop report. Failures are
        // only logged.
        reportedStart = true
        runCatching {
            session.call {
                session.api.playStateApi.reportPlaybackStart(
                    PlaybackStartInfo(
                        canSeek = true,
                        itemId = item.id,
                        mediaSourceId = source.id,
                        isPaused = false,
                        isMuted = false,
                        positionTicks = startMs * 10_000,
                        playMethod = playMethod,
                        playSessionId = playSessionId,
                        repeatMode = RepeatMode.REPEAT_NONE,
                        playbackOrder = PlaybackOrder.DEFAULT,
                    )
                )
            }
        }.onFailure { Log.w(it, "reportPlaybackStart failed") }
    }

    private suspend fun reportProgress() {
        val target = engine ?: return
        val isPaused = !target.state.value.playWhenReady
        // Reads the engine position directly, without the firstFrameSeen gate that positionMs()
        // uses.
        val positionTicks = 10_000L * target.positionMs
        runCatching {
            session.call {
                session.api.playStateApi.reportPlaybackProgress(
                    PlaybackProgressInfo(
                        canSeek = true,
                        itemId = item.id,
                        mediaSourceId = source.id,
                        isPaused = isPaused,
                        isMuted = false,
                        positionTicks = positionTicks,
                        playMethod = playMethod,
                        playSessionId = playSessionId,
                        repeatMode = RepeatMode.REPEAT_NONE,
                        playbackOrder = PlaybackOrder.DEFAULT,
                    )
                )
            }
        }.onFailure { Log.w(it, "reportPlaybackProgress failed") }
    }

    private suspend fun reportStop(positionMs: Long) {
        // Cleared before any suspension, so two callers cannot both report the same stop.
        if (!reportedStart) return
        reportedStart = false
        // Captured before the calls, so the report describes this session even if a new launch
        // overwrites the fields meanwhile.
        val psid = playSessionId
        val method = playMethod
        // Completes even when the calling coroutine is cancelled, for example when launchEngine's
        // caller goes away mid-switch.
        withContext(NonCancellable) {
            runCatching {
                session.call {
                    session.api.playStateApi.reportPlaybackStopped(
                        PlaybackStopInfo(
                            itemId = item.id,
                            mediaSourceId = source.id,
                            positionTicks = positionMs * 10_000,
                            playSessionId = psid,
                            failed = false,
                        )
                    )
                }
                // Сигнал об изменении пользовательских данных элемента.
                session.bumpUserData(item.id)
                // Для транскода — отдельно остановить кодирование на сервере.
                if (method == PlayMethod.TRANSCODE && psid != null) {
                    // Transcodes also stop server-side encoding for this play session. A failure
                    // earlier in this block skips both this call and the user-data signal.
                    session.call {
                        session.api.hlsSegmentApi.stopEncodingProcess(deviceId = session.api.deviceInfo.id, playSessionId = psid)
                    }
                }
            }.onFailure { Log.w(it, "reportPlaybackStop failed") }
        }
    }

    companion object {
        /**
         * Shared by all instances, so a new session waits for stop reports from any released one.
         */
        val pendingStops: MutableSet<Job> = Collections.synchronizedSet(LinkedHashSet())

        /**
         * Blank titles become null, so matching a remembered pick ignores empty titles.
         */
        fun pick(stream: MediaStream): TrackPick =
            TrackPick(stream.language, stream.title?.takeUnless { it.isBlank() }, stream.codec)
    }
}
