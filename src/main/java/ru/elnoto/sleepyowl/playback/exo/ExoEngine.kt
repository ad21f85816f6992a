/*
 * Wraps a Media3 ExoPlayer as a playback engine that renders video into Android views, draws
 * ASS/SSA subtitles through libass and other text subtitles through a SubtitleView, and reports
 * state, events and statistics through flows. A load request drives everything: it records the
 * request, decides whether a Dolby Vision decoder may be used, chooses between a TextureView and a
 * SurfaceView output, builds the media item with external subtitles and prepares the player. Audio
 * and subtitle choices map the request's stream indexes onto the player's current track groups and
 * apply them as track selector overrides. Separate listener objects receive player callbacks
 * through this engine. A main-thread loop samples on-screen frame rate every two seconds until
 * release removes it.
 */
package ru.elnoto.sleepyowl.playback.exo

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.AssHandlerConfig
import io.github.peerless2012.ass.media.factory.AssRenderersFactory
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory
import io.github.peerless2012.ass.media.type.AssRenderType
import io.github.peerless2012.ass.media.widget.AssSubtitleView

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.VideoRange
import org.jellyfin.sdk.model.api.VideoRangeType

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.AndroidVideoOutput
import ru.elnoto.sleepyowl.playback.api.EngineError
import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.EngineStats
import ru.elnoto.sleepyowl.playback.api.LoadRequest
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyleable
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.api.embeddedOrdinal
import ru.elnoto.sleepyowl.playback.api.videoStream

/** Движок воспроизведения на Media3 ExoPlayer. */
@OptIn(UnstableApi::class)
class ExoEngine(context: Context) :
    PlaybackEngine, AndroidVideoOutput, SubtitleStyleable {

    override val id = EngineId("exo")

    /** ASS/SSA-субтитры рисует libass поверх видео через OpenGL. */
    val assHandler = AssHandler(AssRenderType.OVERLAY_OPEN_GL, AssHandlerConfig(glyphCacheSize = 32, bitmapCacheSize = 1920 * 1080))
    /**
     * Given to the media source factory below, so ASS/SSA text tracks are parsed for the libass
     * handler rather than the plain SubtitleView.
     */
    val assParserFactory = AssSubtitleParserFactory(assHandler)

    // Разрешаем пересматривать выбор дорожек, когда меняются возможности рендереров.
    val trackSelector = DefaultTrackSelector(context).apply {
        setParameters(
            buildUponParameters().setAllowInvalidateSelectionsOnRendererCapabilitiesChange(true),
        )
    }
    /**
     * Built-in renderers are wrapped by the ASS renderers factory, so the libass handler sits in
     * the player's rendering path.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context, AssRenderersFactory(assHandler, run {
        // The selector runs when the player queries decoders, so it reads the two Dolby Vision
        // flags as they stand at that moment, and load sets one of them before prepare.
        val renderersFactory = DefaultRenderersFactory(context).setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            // Декодер Dolby Vision берём только при явном разрешении.
            if (mimeType == MimeTypes.VIDEO_DOLBY_VISION && requiresDolbyVisionDecoder && !useDolbyVisionDecoder) {
                emptyList()
            } else {
                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            }
        }
        // Если декодер упал при инициализации — пробуем следующий по списку.
        renderersFactory.setEnableDecoderFallback(true)
        // With this mode, extension renderers that are present are added after the built-in ones.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        renderersFactory
    })).apply {
        setTrackSelector(trackSelector)
        // Playback starts or resumes once 2 s is buffered, and loading aims to keep 50 s ahead,
        // since minimum and maximum are equal.
        setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 50_000,
                    /* maxBufferMs = */ 50_000,
                    /* bufferForPlaybackMs = */ 2_000,
                    /* bufferForPlaybackAfterRebufferMs = */ 2_000,
                )
                // Объём буфера — четверть доступной куче, но в пределах 32–64 МБ.
                .setTargetBufferBytes(run {
                    // With a 512 MB heap: 512 / 4 = 128, max(32, 128) = 128, capped to 64, then 64
                    // shl 20 = 67,108,864 bytes; with a 96 MB heap: 24, raised to 32 MB.
                    val heapMb = (Runtime.getRuntime().maxMemory() shr 20).toInt() / 4
                    maxOf(32, heapMb).coerceAtMost(64) shl 20
                })
                .build(),
        )
        setMediaSourceFactory(
            DefaultMediaSourceFactory(context, DefaultExtractorsFactory())
                .setSubtitleParserFactory(assParserFactory),
        )
        // The second argument lets the player handle audio focus itself.
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true,
        )
    }.build()

    /**
     * Only updateState writes this, always replacing the whole value.
     */
    private val _state = MutableStateFlow(EngineState())
    override val state: StateFlow<EngineState> = _state.asStateFlow()
    /**
     * Emitters use tryEmit, and dropping the oldest event when 16 are unconsumed means emission
     * never suspends or fails.
     */
    internal val _events = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<EngineEvent> = _events.asSharedFlow()
    internal val _stats = MutableStateFlow(EngineStats())
    override val stats: StateFlow<EngineStats> = _stats.asStateFlow()

    /**
     * The default output, attached in the aspect frame until applyVideoPath switches to the GPU
     * path.
     */
    private val surfaceView = SurfaceView(context)
    /** Вывод видео через GPU; подменяет surfaceView, когда выбран путь через GPU. */
    private val textureView = TextureView(context)
    /**
     * Holds the active video view at index 0, with the libass overlay added in init above it.
     */
    internal val aspectFrame = AspectRatioFrameLayout(context).apply {
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    /**
     * Starting style: white text, transparent background, black drop shadow; setSubtitleStyle
     * replaces it.
     */
    internal val subtitleView = SubtitleView(context).apply {
        setStyle(CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, null))
        setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
    }

    /**
     * Null until the first load; track selection and the automatic video path need it and skip
     * their work without it.
     */
    var request: LoadRequest? = null
    /**
     * Reset on each load and seek so open time is measured from the latest start.
     */
    var startedAtMs: Long = 0
    var rebuffers = 0
    var audioUnderruns = 0
    /**
     * Once set, reportError drops every further error until the flag is cleared.
     */
    var errorReported = false

    /** Видеопоток текущего ролика — Dolby Vision. */
    var requiresDolbyVisionDecoder = false
    /**
     * Only matters while requiresDolbyVisionDecoder is true; when both allow it, the codec
     * selector returns the normal decoder list for Dolby Vision.
     */
    var useDolbyVisionDecoder = false

    /**
     * Both are registered in init and removed in release before the player is released.
     */
    private val listener = ExoEngineListener(this)
    private val analytics = ExoEngineAnalyticsListener(this)

    /**
     * Detaching first keeps each view in a single parent, because Android refuses to add a view
     * that already has one; the subtitle view is added second so it draws above the video.
     */
    override fun attachVideo(layout: FrameLayout) {
        detachVideo()
        layout.addView(aspectFrame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        layout.addView(subtitleView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun detachVideo() {
        (aspectFrame.parent as? ViewGroup)?.removeView(aspectFrame)
        (subtitleView.parent as? ViewGroup)?.removeView(subtitleView)
    }

    /**
     * Order matters: the Dolby Vision flag and video path are settled before the item is set and
     * prepared, so the decoder query and output surface match this request.
     */
    override fun load(request: LoadRequest) {
        this.request = request
        tracksApplied = false
        requiresDolbyVisionDecoder = request.mediaSource.videoStream?.videoRangeType ==
            VideoRangeType.DOVI
        applyVideoPath()
        // Each external subtitle gets id "ext:<streamIndex>", which selectSubtitle later searches
        // for; a null or unknown codec is treated as SubRip.
        val externalSubtitles = request.externalSubtitles.map {
            MediaItem.SubtitleConfiguration
                .Builder(Uri.parse(it.url))
                .setId("ext:${it.streamIndex}")
                .setMimeType(MimeTypes.normalizeMimeType(when (it.codec?.lowercase()) {
                    "ass", "ssa" -> MimeTypes.TEXT_SSA
                    "vtt", "webvtt" -> MimeTypes.TEXT_VTT
                    "ttml" -> MimeTypes.APPLICATION_TTML
                    else -> MimeTypes.APPLICATION_SUBRIP
                }))
                .setLanguage(it.language)
                .setLabel(it.title)
                .build()
        }
        // The MIME type is set only when the URL contains ".m3u8", leaving detection to the player
        // otherwise.
        val media = MediaItem.Builder()
            .setUri(request.url)
            .setSubtitleConfigurations(externalSubtitles)
            // По расширению .m3u8 подсказываем, что это HLS.
            .setMimeType(if (request.url.contains(".m3u8")) MimeTypes.APPLICATION_M3U8 else null)
            .setMediaId("")
            .build()
        startedAtMs = SystemClock.elapsedRealtime()
        // Starts at the requested position instead of seeking after prepare.
        player.setMediaItem(media, request.startPositionMs)
        player.prepare()
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    /**
     * Removing callbacks stops the frame-rate loop, which would otherwise keep rescheduling itself
     * on the main thread after release.
     */
    override fun release() {
        mainHandler.removeCallbacksAndMessages(null)
        detachVideo()
        player.removeListener(listener)
        player.removeAnalyticsListener(analytics)
        player.release()
    }

    override fun seekTo(positionMs: Long) {
        // Отсчёт времени открытия начинаем заново и после перемотки.
        startedAtMs = SystemClock.elapsedRealtime()
        player.seekTo(positionMs)
    }

    /**
     * An empty timeline counts as seekable, so before the item is known seeking is not refused.
     */
    override val isSeekable: Boolean get() = player.currentTimeline.isEmpty || player.isCurrentMediaItemSeekable

    override val positionMs: Long get() = player.currentPosition
    override val bufferedPositionMs: Long get() = player.bufferedPosition
    /**
     * An unknown duration is reported as 0 instead of C.TIME_UNSET.
     */
    override val durationMs: Long get() = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L

    /**
     * The index is a stream index of the request; it is mapped to an ordinal among embedded audio
     * streams and then to the audio group at that position in the player's list, and the first
     * track of that group is forced.
     */
    override fun selectAudio(index: Int) {
        val req = request ?: return
        val ordinal = req.mediaSource.embeddedOrdinal(index, MediaStreamType.AUDIO) ?: return
        // Returns silently when the ordinal exceeds the groups the player currently exposes, for
        // example before tracks are known.
        val group = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(ordinal) ?: return
        trackSelector.setParameters(
            trackSelector.buildUponParameters().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0)),
        )
    }

    /**
     * Null turns text off; otherwise earlier text overrides are always cleared and text is
     * re-enabled, even if no matching group is found.
     */
    override fun selectSubtitle(index: Int?) {
        val req = request ?: return
        val builder = trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_TEXT)
        if (index == null) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            trackSelector.setParameters(builder)
            return
        }
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // Внешние субтитры ищем по id "ext:<индекс>", встроенные — по порядковому номеру среди встроенных.
        val group = textGroups.firstOrNull { it.getTrackFormat(0).id?.endsWith("ext:$index") == true }
            ?: req.mediaSource.embeddedOrdinal(index, MediaStreamType.SUBTITLE)?.let { ordinal ->
                textGroups.filterNot { it.getTrackFormat(0).id?.contains("ext:") == true }.getOrNull(ordinal)
            }
        // Without a group no override is set, so the selector picks a text track itself.
        if (group != null) {
            builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
        }
        val found = group?.getTrackFormat(0)?.let { "${it.id} ${it.sampleMimeType}" } ?: "не найдена"
        Log.i(
            "Exo subtitle %d -> %s (text tracks: %s)",
            index,
            found,
            textGroups.joinToString { it.getTrackFormat(0).id.toString() },
        )
        // Parameters are applied after logging, whether or not a group was found.
        trackSelector.setParameters(builder)
    }

    /**
     * The lift adds to the library's default bottom padding, so a lift of 0 restores the default
     * position.
     */
    override fun setSubtitleLift(lift: Float) {
        subtitleView.setBottomPaddingFraction(lift + SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION)
    }

    /**
     * BOX gives a filled background color, SHADOW a drop shadow edge, and any other value neither;
     * edges are always black.
     */
    override fun setSubtitleStyle(style: SubtitleStyle): Boolean {
        val background = style.background
        val compat = CaptionStyleCompat(
            style.color,
            if (background == SubtitleStyle.Background.BOX) 0xB8000000.toInt() else Color.TRANSPARENT,
            Color.TRANSPARENT,
            if (background == SubtitleStyle.Background.SHADOW) CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW else CaptionStyleCompat.EDGE_TYPE_NONE,
            Color.BLACK,
            null,
        )
        subtitleView.setStyle(compat)
        // The size scale multiplies the default text fraction, so a scale of 1 keeps the default
        // size.
        subtitleView.setFractionalTextSize(style.size.scale * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
        // Always reports that the style was applied.
        return true
    }

    /**
     * Rebuilds the state from the player's current playback state and play-when-ready flag.
     */
    fun updateState() {
        // Any value outside the four Media3 states falls back to IDLE.
        val phase = when (player.playbackState) {
            Player.STATE_IDLE -> EngineState.Phase.IDLE
            Player.STATE_READY -> EngineState.Phase.READY
            Player.STATE_BUFFERING -> EngineState.Phase.BUFFERING
            Player.STATE_ENDED -> EngineState.Phase.ENDED
            else -> EngineState.Phase.IDLE
        }
        _state.value = EngineState(phase, player.playWhenReady)
    }

    /**
     * Appends only the parts present: e.g. "video/hevc 3840x2160 25.000fps"; width 0 or less skips
     * size and a frame rate of 0 or less skips rate.
     */
    companion object {
        /** Краткое описание видеоформата: MIME, кодеки, разрешение, частота кадров и цвет. */
        fun describeVideo(format: Format): String = buildString {
            append(format.sampleMimeType)
            format.codecs?.let { append(" ").append(it) }
            if (format.width > 0) append(" ").append(format.width).append("x").append(format.height)
            if (format.frameRate > 0f) append(String.format(" %.3ffps", format.frameRate))
            format.colorInfo?.let { append(" ").append(it) }
        }
    }

    /** Выбирает вывод видео: через GPU (TextureView) или видеослой (SurfaceView). */
    fun applyVideoPath() {
        val req = request
        // Manual modes ignore the request; automatic mode needs sdrThroughGpu and a request with a
        // video stream.
        val useGpu = when (pathMode) {
            // Через GPU — только SDR без чересстрочности, не больше 1920×1088,
            // с частотой кадров, на которую 60 делится почти нацело.
            VideoPathSwitchable.Mode.AUTO -> sdrThroughGpu && req != null && run {
                val video = req.mediaSource.videoStream ?: return@run false
                video.videoRange != VideoRange.HDR && !video.isInterlaced &&
                    (video.width ?: 0) <= 1920 && (video.height ?: 0) <= 1088 && run {
                        val fps = video.realFrameRate ?: video.averageFrameRate
                        // A missing or non-positive frame rate does not block the GPU path.
                        if (fps == null || fps <= 0f) return@run true
                        // 30 fps gives 2.0 and passes; 59.94 gives about 1.001 and passes; 24
                        // gives 2.5, which is 0.5 from 3, and fails; 120 gives 0.5, below 0.99,
                        // and fails.
                        val ratio = 60f / fps
                        ratio >= 0.99f && abs(ratio - ratio.roundToInt()) < 0.02f
                    }
            }
            VideoPathSwitchable.Mode.GPU -> true
            VideoPathSwitchable.Mode.VIDEO_PLANE -> false
        }
        // The first call always applies because pathApplied starts false; afterwards only an
        // actual change rebinds the player's output.
        if (pathApplied && useGpu == usingGpuPath) return
        pathApplied = true; usingGpuPath = useGpu
        val on = if (useGpu) textureView else surfaceView
        val off = if (useGpu) surfaceView else textureView
        aspectFrame.removeView(off)
        // Index 0 keeps the video view beneath the libass overlay in the same frame.
        if (on.parent == null) aspectFrame.addView(on, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (useGpu) {
            player.setVideoTextureView(textureView)
        } else {
            player.setVideoSurfaceView(surfaceView)
        }
        val output = (if (useGpu) "через GPU (TextureView)" else "видеослой ТВ (SurfaceView)") +
            (if (pathMode == VideoPathSwitchable.Mode.AUTO) ", авто" else ", вручную")
        Log.i("Exo video output: %s", output)
        // Records the chosen output and whether it was picked automatically in the extra
        // statistics.
        _stats.update { s -> s.copy(extra = s.extra + ("вывод видео" to output)) }
    }

    /** На телевизорах Xiaomi в автоматическом режиме подходящее SDR-видео идёт через GPU. */
    val sdrThroughGpu: Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) &&
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * Changing this has no effect until applyVideoPath runs again, as load does.
     */
    var pathMode = VideoPathSwitchable.Mode.AUTO
    /**
     * usingGpuPath can be read from outside but is set only by applyVideoPath.
     */
    private var pathApplied = false; var usingGpuPath = false
        private set

    /**
     * Reset to false by load for each new request.
     */
    internal var tracksApplied = false

    /** Счётчики декодера на момент прошлого замера частоты кадров; -1 — замера не было. */
    private var lastRendered = -1
    /**
     * Cumulative decoder skipped count at the previous sample, used to log the skips since then.
     */
    private var lastSkipped = 0

    /**
     * Runs the frame-rate sampling on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Properties declared above are already initialized here, which applyVideoPath and the handler
     * rely on.
     */
    init {
        assHandler.init(player)
        aspectFrame.addView(
            AssSubtitleView(context, assHandler),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
        // Binds the default SurfaceView before any request exists, since automatic mode without a
        // request chooses it.
        applyVideoPath()
        // Раз в 2000 мс замеряем фактическую частоту кадров на экране.
        mainHandler.postDelayed({ sampleFrameRate() }, 2000L)
    }

    fun reportError(error: EngineError) {
        if (errorReported) return
        errorReported = true
        Log.w(error.cause, "Exo error: %s", error.message)
        // Emitted after logging; the buffered flow keeps the event even with no subscriber at that
        // moment.
        _events.tryEmit(EngineEvent.Error(error))
    }

    /**
     * Reschedules itself every 2000 ms until release removes pending callbacks.
     */
    fun sampleFrameRate() {
        val counters = player.videoDecoderCounters
        // While not playing, or with no video decoder, the baseline is cleared so paused time is
        // not counted in the next sample.
        if (counters != null && player.isPlaying) {
            counters.ensureUpdated()
            val rendered = counters.renderedOutputBufferCount
            // The first sample after a reset only stores the baseline.
            if (lastRendered >= 0) {
                // Assumes the 2000 ms interval: 1,000 then 1,120 rendered buffers give 120 * 1000
                // / 2000 = 60.0 fps.
                val fps = (rendered - lastRendered) * 1000f / 2000f
                // Output and input skips are summed; statistics show the cumulative total while
                // the log shows the change since the last sample.
                val skipped = counters.skippedOutputBufferCount + counters.skippedInputBufferCount
                Log.d("Exo video: %.1f fps shown, skipped %d, dropped %d", fps, skipped - lastSkipped, counters.droppedBufferCount)
                _stats.update { s ->
                    s.copy(
                        extra = s.extra +
                            ("кадров/с на экране" to String.format("%.1f", fps)) +
                            ("пропущено декодером" to skipped.toString()),
                    )
                }
                lastSkipped = skipped
            }
            lastRendered = rendered
        } else {
            lastRendered = -1
        }
        mainHandler.postDelayed({ sampleFrameRate() }, 2000L)
    }
}
