/*
 * Plays media through libVLC, rewriting every stream and external subtitle URL through a loopback
 * proxy and drawing video, with VLC-rendered subtitles, into a VLCVideoLayout added to a host
 * FrameLayout. LibVLC is built lazily from the current subtitle style, and the MediaPlayer is
 * built lazily on top of it, so the first touch of the player fixes the style for the engine's
 * lifetime. load must come before play, track selection or stats, because it sets the request that
 * those methods read. Seek, track and error fields are internal so the PlayerEventListener, which
 * receives this engine, can share them. State, events and stats are published through flows, and
 * release tears down libVLC on a background thread.
 */
package ru.elnoto.sleepyowl.playback.vlc

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.PlayMethod
import org.videolan.libvlc.Dialog
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.AndroidVideoOutput
import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities
import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.EngineStats
import ru.elnoto.sleepyowl.playback.api.LoadRequest
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyleable
import ru.elnoto.sleepyowl.playback.api.embeddedOrdinal
import ru.elnoto.sleepyowl.playback.api.passthroughEncoding
import ru.elnoto.sleepyowl.playback.api.stream
import ru.elnoto.sleepyowl.playback.api.streams
import ru.elnoto.sleepyowl.playback.api.videoStream

/**
 * Движок воспроизведения на libVLC. Поток идёт через [LoopbackProxy], видео выводится в [VLCVideoLayout].
 *
 * [LibVLC] и [MediaPlayer] создаются лениво.
 */
class VlcEngine(
    context: Context,
    client: OkHttpClient,
    private val device: DeviceCapabilities,
) : PlaybackEngine, AndroidVideoOutput, SubtitleStyleable {

    /**
     * LibVLC and the video view context are derived from this application context rather than from
     * the context passed in.
     */
    val appContext: Context = context.applicationContext
    /**
     * Read only once, when libVlcLazy initializes; assigning it later changes nothing on screen,
     * which is why setSubtitleStyle refuses after the player exists.
     */
    var subtitleStyle: SubtitleStyle = SubtitleStyle()

    /**
     * Стиль субтитров зашивается в опции `--freetype-*` при создании [LibVLC],
     * поэтому он действует, только если задан до создания плеера.
     */
    private val libVlcLazy = lazy {
        // rel-fontsize — доля высоты кадра: чем меньше число, тем крупнее шрифт
        val fontSize = when (subtitleStyle.size) {
            SubtitleStyle.Size.S -> 20
            SubtitleStyle.Size.M -> 16
            SubtitleStyle.Size.L -> 13
            // XL maps to 10, the largest text; S maps to 20, the smallest.
            SubtitleStyle.Size.XL -> 10
        }
        // BOX gives background opacity 184, no shadow and outline 4; SHADOW gives shadow opacity
        // 160, no box and outline 4; NONE zeroes all three.
        val hasBox = subtitleStyle.background == SubtitleStyle.Background.BOX
        val alpha = if (hasBox) 184 else 0
        val shadowAlpha = if (subtitleStyle.background == SubtitleStyle.Background.SHADOW) 160 else 0
        val outline = if (subtitleStyle.background == SubtitleStyle.Background.NONE) 0 else 4
        // The color is masked to its low 24 bits, dropping alpha, and printed in decimal, so
        // 0xFFFFFFFF becomes 16777215. The also block records the libVLC version in stats once, at
        // creation.
        LibVLC(
            appContext,
            OPTIONS + listOf(
                "--freetype-rel-fontsize=$fontSize",
                "--freetype-color=${subtitleStyle.color and 0xFFFFFF}",
                "--freetype-background-opacity=$alpha",
                "--freetype-background-color=0",
                "--freetype-shadow-opacity=$shadowAlpha",
                "--freetype-outline-thickness=$outline",
            ),
        )
            .also { _stats.update { stats -> stats.copy(libVlcVersion = "libVLC ${LibVLC.version()}") } }
    }
    /**
     * Any access, including from load or release, creates LibVLC and freezes the subtitle style.
     */
    private val libVlc: LibVLC get() = libVlcLazy.value

    // Колбэки диалогов вешаются на LibVLC до создания плеера.
    private val playerLazy = lazy {
        // Registered before the MediaPlayer exists, so VLC dialogs raised while the first media
        // opens reach dialogCallbacks.
        Dialog.setCallbacks(libVlc, dialogCallbacks)
        MediaPlayer(libVlc).apply {
            setEventListener(PlayerEventListener(this@VlcEngine))
        }
    }
    /**
     * positionMs and durationMs read this too, so polling them before load already creates the
     * player.
     */
    val player: MediaPlayer get() = playerLazy.value

    /**
     * Closed last on release, after libVLC stops reading through it.
     */
    private val proxy = LoopbackProxy(client)

    private var videoLayout: VLCVideoLayout? = null
    /**
     * Set by load and read by applyAudioOutput, selectAudio and selectSubtitle, which do nothing
     * while it is null.
     */
    internal var request: LoadRequest? = null
    /**
     * Holds the Media currently set on the player; load releases the previous one before replacing
     * it.
     */
    internal var media: Media? = null

    /** Выбранные субтитры, для которых VLC ещё не отдал дорожку (см. [selectSubtitle]). */
    internal var pendingSubtitle: Int? = null
    /**
     * Reset to false on every load.
     */
    internal var tracksApplied = false
    /**
     * -1 means no seek is pending; load and seekTo set it to the target in milliseconds.
     */
    internal var seekTargetMs = -1L

    /** Позиция, запрошенная последним seek. */
    internal var seekRequestMs = 0L
    /**
     * elapsedRealtime of the last seek; together with seekAttempts, which restarts at 0 on each
     * seek or load, it lets the listener judge a seek that has not landed.
     */
    internal var seekIssuedAt = 0L
    internal var seekAttempts = 0
    /**
     * Makes release run its teardown only once.
     */
    internal var released = false

    /**
     * Текущий аудио-выход VLC: "encoded" (passthrough) или "stereo". Плеер трогаем только
     * при смене режима. null = ещё не выставляли.
     */
    private var audioOutputMode: String? = null

    /**
     * Прошлый замер статистики (время, показано кадров, прочитано байт) для расчёта скоростей
     * между замерами; null = замера ещё не было.
     */
    private var lastStatsSample: Triple<Long, Int, Int>? = null
    /**
     * Time of the last stats refresh; updateStats skips calls within 1000 ms of it unless forced.
     */
    private var lastStatsAt = 0L
    /**
     * Holds the text of the latest error or question dialog, overwritten by each new one.
     */
    internal var lastDialogError: String? = null
    internal var errorReported = false
    internal var firstFrame = false

    /**
     * Ошибки из диалогов VLC пишем в лог и в статистику; диалоги логина и вопросы закрываем.
     */
    private val dialogCallbacks = object : Dialog.Callbacks {
        // Progress dialogs are ignored entirely.
        override fun onDisplay(dialog: Dialog.ProgressDialog) = Unit
        override fun onDisplay(dialog: Dialog.ErrorMessage) {
            "${dialog.title}: ${dialog.text}".also {
                lastDialogError = it
                Log.w("VLC error dialog: %s", it)
            }
            // The stats entry under "vlc" is replaced with the newest error each time.
            _stats.update { it.copy(extra = it.extra + ("vlc" to (lastDialogError ?: ""))) }
        }
        override fun onDisplay(dialog: Dialog.QuestionDialog) {
            Log.w("VLC question dialog dismissed: %s / %s", dialog.title, dialog.text)
            lastDialogError = "${dialog.title}: ${dialog.text}"
            // Question dialogs are answered by dismissing them, so playback proceeds without user
            // input.
            dialog.dismiss()
        }
        // Login prompts are dismissed without credentials.
        override fun onDisplay(dialog: Dialog.LoginDialog) = dialog.dismiss()
        override fun onCanceled(dialog: Dialog?) = Unit
        override fun onProgressUpdate(dialog: Dialog.ProgressDialog) = Unit
    }

    override val id: EngineId get() = EngineId("vlc")

    internal val _state = MutableStateFlow(EngineState())
    override val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Up to 16 events are buffered; when full, the oldest is dropped instead of suspending the
     * emitter.
     */
    internal val _events = MutableSharedFlow<EngineEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<EngineEvent> = _events.asSharedFlow()

    internal val _stats = MutableStateFlow(EngineStats())
    override val stats: StateFlow<EngineStats> = _stats.asStateFlow()

    /**
     * Negative values from VLC are clamped to 0.
     */
    override val positionMs: Long get() = player.time.coerceAtLeast(0)
    override val durationMs: Long get() = player.length.coerceAtLeast(0)

    /**
     * Переключает аудио-выход VLC между passthrough и PCM-стерео по выбранной аудиодорожке
     * и возможностям устройства.
     */
    internal fun applyAudioOutput(trackIndex: Int?) {
        // Called from load and selectAudio; without a request nothing changes.
        val req = request ?: return
        val mediaSource = req.mediaSource
        // Выбранная дорожка, иначе аудиодорожка по умолчанию, иначе первая.
        val track = mediaSource.stream(trackIndex)
            ?.takeIf { it.type == MediaStreamType.AUDIO }
            ?: mediaSource.streams(MediaStreamType.AUDIO).let { it.firstOrNull { it.isDefault } ?: it.firstOrNull() }
        var codec = track?.codec
        // На транскоде кодек берём из параметра AudioCodec ссылки: совпадающий с дорожкой, иначе первый.
        val audioCodecs = req.takeIf { it.playMethod == PlayMethod.TRANSCODE }
                ?.url?.toHttpUrlOrNull()
                ?.queryParameter("AudioCodec")
                ?.split(',')
                ?.filter { !it.isBlank() }
                ?.takeIf { it.isNotEmpty() }
        // Example: AudioCodec=aac,ac3 with an ac3 track keeps ac3; with a dts track, codec becomes
        // aac, the first listed.
        if (audioCodecs != null) {
            codec = audioCodecs.firstOrNull { it.equals(codec, ignoreCase = true) } ?: audioCodecs.first()
        }
        // Профиль дорожки учитываем, только если кодек остался её собственным.
        val profile = track?.profile.takeIf { codec == track?.codec }
        val encoding = passthroughEncoding(codec, profile)
        // Passthrough needs both a known encoding for the codec and that encoding in the device's
        // list; anything else falls back to stereo.
        val passthrough = encoding != null && encoding in device.passthroughEncodings
        val mode = if (passthrough) "encoded" else "stereo"
        // The first call always applies a mode, since audioOutputMode starts as null; repeated
        // calls with the same outcome leave the player untouched.
        if (mode == audioOutputMode) return
        audioOutputMode = mode
        if (passthrough) {
            // The device's whole passthrough list is forced, not only the selected encoding.
            player.forceAudioDigitalEncodings(device.passthroughEncodings.toIntArray())
        } else {
            player.setAudioOutputDevice(mode)
        }
        // This label goes to the log and to stats.audioOutput; encoding is non-null here because
        // passthrough implies it.
        val value = when {
            !passthrough -> "PCM стерео (${codec ?: "?"})"
            else -> "passthrough ${encodingName(encoding!!)}"
        }
        Log.i("VLC audio output: %s", value)
        _stats.update { it.copy(audioOutput = value) }
    }

    /** Имя кодировки по значениям android.media.AudioFormat.ENCODING_*. */
    private fun encodingName(encoding: Int): String = when (encoding) {
        2 -> "PCM 16"
        4 -> "PCM float"
        5 -> "AC3"
        6 -> "E-AC3"
        7 -> "DTS"
        8 -> "DTS-HD"
        14 -> "TrueHD"
        17 -> "AC4"
        18 -> "E-AC3 JOC"
        19 -> "Dolby MAT"
        else -> "enc#$encoding"
    }

    /**
     * Any earlier view is detached first, so a second attach replaces rather than stacks views.
     */
    override fun attachVideo(layout: FrameLayout) {
        detachVideo()
        val view = VLCVideoLayout(layout.context).apply {
            // Surfaces are refreshed only when the width or height really changed and the player
            // is still attached; a move without resize is ignored.
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (viewsAttached && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    player.updateVideoSurfaces()
                }
            }
        }
        videoLayout = view
        layout.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Субтитры рисует VLC, вывод без TextureView.
        player.attachViews(view, null, true, false)
        player.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT
        // Set last so the layout listener does not call updateVideoSurfaces before attachViews has
        // run.
        viewsAttached = true
    }

    private var viewsAttached = false

    /**
     * Safe to call repeatedly: detachViews runs only while attached, and the view is removed from
     * whatever parent it has.
     */
    override fun detachVideo() {
        if (viewsAttached) {
            player.detachViews()
            viewsAttached = false
        }
        videoLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        videoLayout = null
    }

    /**
     * Order matters: request and flags are set first, the new Media is built and installed, and
     * only then is the audio output chosen from the new request.
     */
    override fun load(request: LoadRequest) {
        val startMs = request.startPositionMs
        this.request = request
        tracksApplied = false
        // Аппаратный декодер включаем только для картинки больше FHD, остальное декодируется программно.
        val video = request.mediaSource.videoStream
        val pixels = (video?.width ?: 0) * (video?.height ?: 0)
        // Example: 1920x1080 is 2,073,600 pixels, not above 2,088,960, so it is decoded in
        // software; 3840x2160 uses the hardware decoder. No video stream gives 0 pixels and
        // software decoding.
        val hardwareDecode = pixels > 1920 * 1088

        val media = Media(libVlc, Uri.parse(proxy.localUrl(request.url))).apply {
            setHWDecoderEnabled(hardwareDecode, false)
            // The start time is passed in seconds, so 90500 ms becomes 90.5.
            if (startMs > 0) addOption(":start-time=${startMs / 1000.0}")
        }
        // Seek bookkeeping mirrors seekTo, so a non-zero start is tracked like a user seek.
        if (startMs > 0) {
            seekTargetMs = startMs
            seekRequestMs = startMs
            seekIssuedAt = SystemClock.elapsedRealtime()
            seekAttempts = 0
        } else {
            seekTargetMs = -1
        }
        for (external in request.externalSubtitles) {
            // Each external subtitle is added as a subtitle slave with priority 4, also through
            // the proxy; these become SPU tracks after the embedded ones.
            media.addSlave(IMedia.Slave(IMedia.Slave.Type.Subtitle, 4, proxy.localUrl(external.url)))
        }
        // The previous Media is released only after the new one is built, then replaced on the
        // player.
        this.media?.release()
        this.media = media
        player.media = media

        // Аудио-выход выбираем по запрошенной аудиодорожке.
        applyAudioOutput(request.audioStreamIndex)

        // A fresh state replaces the previous one entirely; playback does not start until play is
        // called.
        _state.value = EngineState(phase = EngineState.Phase.BUFFERING, playWhenReady = false)
    }

    override fun play() {
        player.play()
        // playWhenReady is updated right after the player call; actual phase changes arrive
        // separately.
        _state.update { it.copy(playWhenReady = true) }
    }

    override fun pause() {
        player.pause()
        _state.update { it.copy(playWhenReady = false) }
    }

    /**
     * Resetting the bookkeeping before setTime means each new seek discards the previous seek's
     * attempt count.
     */
    override fun seekTo(positionMs: Long) {
        seekTargetMs = positionMs
        seekRequestMs = positionMs
        seekIssuedAt = SystemClock.elapsedRealtime()
        seekAttempts = 0
        player.setTime(positionMs, false) // fast = false: точный seek
    }

    override fun selectAudio(index: Int) {
        val req = request ?: return
        // The server stream index becomes an ordinal among embedded audio streams; an unknown
        // index stops here and leaves the audio output unchanged.
        val ordinal = req.mediaSource.embeddedOrdinal(index, MediaStreamType.AUDIO) ?: return
        // Tracks with negative ids, such as the disable entry, are skipped, so ordinal 1 picks the
        // second real track. If VLC has no such track yet, the output mode is still updated below.
        player.audioTracks
                ?.filter { it.id >= 0 }
                ?.getOrNull(ordinal)
                ?.let { player.setAudioTrack(it.id) }
        applyAudioOutput(index)
    }

    override fun selectSubtitle(index: Int?) {
        val req = request ?: return
        // Any earlier pending choice is cleared, so only the latest request can be left waiting.
        pendingSubtitle = null
        if (index == null) {
            player.setSpuTrack(-1)
            return
        }
        val tracks = player.spuTracks
                ?.filter { it.id >= 0 }
                ?: emptyList()
        // An index absent from the media source returns here without marking anything pending.
        val stream = req.mediaSource.mediaStreams?.firstOrNull { it.index == index } ?: return

        val track = when {
            stream.isExternal || req.externalSubtitles.any { it.streamIndex == index } -> {
                    // Внешние субтитры подключены addSlave и идут SPU-дорожками после встроенных:
                    // номер = (число встроенных SUBTITLE-потоков) + (позиция среди внешних).
                    val priorEmbedded = req.mediaSource.mediaStreams.orEmpty().count {
                        it.type == MediaStreamType.SUBTITLE && !it.isExternal
                    }
                    val externalOrdinal = req.externalSubtitles.indexOfFirst { it.streamIndex == index }
                    externalOrdinal.takeIf { it >= 0 }?.let { tracks.getOrNull(priorEmbedded + it) }
            }
            else -> req.mediaSource.embeddedOrdinal(index, MediaStreamType.SUBTITLE)
                    ?.let { ordinal -> tracks.getOrNull(ordinal) }
        }

        // The index is kept in pendingSubtitle when VLC has not yet listed the track.
        if (track == null) {
            Log.d("VLC subtitle %d not there yet (spu tracks: %s)", index,
                    tracks.joinToString { "${it.id}«${it.name}»" })
            pendingSubtitle = index
            return
        }
        Log.i("VLC subtitle %d -> track %d «%s»", index, track.id, track.name)
        player.setSpuTrack(track.id)
    }

    /**
     * Стиль субтитров VLC можно сменить только до создания плеера.
     */
    override fun setSubtitleStyle(style: SubtitleStyle): Boolean {
        // Returns false once the player exists, because the style is already baked into LibVLC.
        if (playerLazy.isInitialized()) return false
        subtitleStyle = style
        return true
    }

    override fun release() {
        if (released) return
        released = true
        // Плеер так и не создавался — не создаём его ради release, закрываем только прокси.
        if (!playerLazy.isInitialized()) {
            proxy.close()
            return
        }
        // The listener is removed first so no events reach the engine while it is being torn down.
        player.setEventListener(null)
        detachVideo()
        // The Media is captured locally and the field cleared, so the background thread owns it.
        val media = media
        this.media = null
        // stop()/release() libVLC выполняются синхронно, поэтому уводим их в отдельный поток.
        Thread({
            // Teardown order: stop playback, release the media, then the player, then LibVLC, and
            // finally the proxy.
            player.stop()
            media?.release()
            player.release()
            libVlc.release()
            proxy.close()
        }, "vlc-release").start()
    }

    /**
     * Throttled to once per second unless force is true; rates are computed between consecutive
     * samples.
     */
    internal fun updateStats(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastStatsAt < 1_000) return
        lastStatsAt = now
        val video = player.currentVideoTrack
        val media = this@VlcEngine.media
        val snapshot = media?.stats
        val deltas = snapshot?.let { snap ->
            val prev = lastStatsSample
            // The sample is replaced on every call; rates appear only if time advanced and the
            // shown-frame counter did not go down, so the first call or a counter reset gives no
            // rates.
            lastStatsSample = now.let { Triple(it, snap.displayedPictures, snap.readBytes) }
            prev?.takeIf { now > it.first && snap.displayedPictures >= it.second }?.let { base ->
                val secs = (now - base.first) / 1_000.0
                val fps = (snap.displayedPictures - base.second) / secs
                // readBytes — 32-битный счётчик, разницу считаем беззнаково.
                val mbit = ((snap.readBytes - base.third).toUInt().toDouble() * 8 / secs) / 1_000_000
                fps to mbit
            }
        }

        _stats.update { st ->
            st.copy(
                videoFormat = video?.let {
                    // Example: 24000/1001 formats as 23.976fps; a zero denominator leaves the rate
                    // empty.
                    val rate = if (it.frameRateDen > 0) "%.3ffps".format(it.frameRateNum.toDouble() / it.frameRateDen) else ""
                    "${it.codec} ${it.width}x${it.height} $rate"
                },
                // Пока статистики нет, оставляем прежнее значение.
                droppedFrames = snapshot?.lostPictures ?: st.droppedFrames,
                extra = st.extra + listOfNotNull(
                    snapshot?.let { "кадров показано" to it.displayedPictures.toString() },
                    deltas?.let { "кадров/с на экране" to "%.1f".format(it.first) },
                    deltas?.let { "чтение входа" to "%.1f Мбит/с".format(it.second) },
                    "прокси" to "${proxy.connections.size} соед., %.1f МБ".format(proxy.bytes.get() / 1_048_576.0),
                ),
            )
        }
    }

    companion object {
        /** Базовые опции LibVLC; опции стиля субтитров добавляются к ним при создании. */
        val OPTIONS = arrayListOf(
            "--network-caching=3000",
            "--audio-time-stretch",
            "--no-sub-autodetect-file",
            "--deinterlace=-1",
            "--deinterlace-mode=yadif",
            "-v",
        )
    }
}
