package ru.elnoto.sleepyowl

import android.media.AudioAttributes
import android.media.AudioFormat
import android.os.Looper
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.PlayMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.LoadRequest
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe
import ru.elnoto.sleepyowl.playback.vlc.LoopbackProxy
import ru.elnoto.sleepyowl.playback.vlc.VlcEngine
import stubs.vlc.ShadowVlcMediaPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Playback with libVLC (its native engine is the stand-in in stubs/vlc). */
class VlcTest : TvTest() {
    private val nosferatu = "10000000000000000000000000000001"

    /** From the playing OSD: the engine chip, then [engine] in its panel. */
    private fun chooseEngine(engine: String) {
        // the OSD hides while playing; UP brings it back with play/pause focused, the chips to its right
        waitUntil("the quality panel closed") { "[Оригинал]" !in screen() }
        press("up", "right 4", "ok")
        repeat(8) { if ("> [$engine]" !in screen()) press("down") }
        assertTrue(screen(), "> [$engine]" in screen())
        press("ok")
    }

    /** The OSD's position (the line above the time left); UP shows the OSD when it has hidden. */
    private fun osdTime(): String {
        if ("  −" !in screen()) press("up")
        waitFor("  −", 2000)
        val lines = screen().lines()
        val left = lines.indexOfFirst { it.startsWith("  −") }
        assertTrue(screen(), left > 0)
        return lines[left - 1].trim()
    }

    @Test
    fun vlcChosenFromTheOsdPlaysTheFilmThroughTheLoopbackProxyWithItsExternalSubtitles() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        // Nosferatu's page, then the film with its external Russian SRT
        press("intent item=$nosferatu play:b=true sub:i=3")
        waitFor("[ExoPlayer]")
        chooseEngine("VLC")
        waitFor("> [VLC]")
        // the chip changes at once; the player is made and plays once the server has answered
        waitUntil("the stream loaded") { "ЗАГРУЗКА" !in screen() }
        // libVLC reads the film from the proxy on 127.0.0.1, which sends the server the token in a header
        val vlc = ShadowVlcMediaPlayer.current()
        assertTrue(vlc.mrl, vlc.mrl.startsWith("http://127.0.0.1:") && !vlc.mrl.startsWith(server.baseUrl) && "ApiKey" !in vlc.mrl)
        assertTrue(server.requests.last { "/stream?" in it }.let { "static=true" in it && "ApiKey" !in it })
        // VLC's clock moves the OSD's time
        val before = osdTime()
        waitUntil("the time moving", 5000) { osdTime() != before }
        // the SRT was added to the media: its cues show over the film
        waitUntil("a subtitle") { vlc.subtitleText != null }
        assertTrue(vlc.subtitleText, vlc.subtitleText.matches(Regex("Nosferatu \\d+:\\d1 \\(Russian\\)")))
        // paused, the clock stands (after the OSD's next look at it, every 500 ms)
        press("play", "wait 600", "up")
        val paused = osdTime()
        press("wait 2000")
        assertEquals(paused, osdTime())
    }

    @Test
    fun aFileVlcCannotReadIsPlayedAgainAsATranscode() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitFor("[ExoPlayer]")
        // ExoPlayer plays, reading ahead on its request; VLC opens the file anew and finds it damaged
        waitUntil("the stream loaded") { "ЗАГРУЗКА" !in screen() }
        server.damagedFiles = true
        chooseEngine("VLC")
        waitFor("> [VLC]")
        press("ok")
        waitFor("Транскодирование")
        assertTrue(screen(), "Движок\n  VLC · вручную" in screen())
        assertTrue(ShadowVlcMediaPlayer.current().mrl.let { it.startsWith("http://127.0.0.1:") && "/stream.wav?" in it })
    }

    @Test
    fun theProxyServesAnOpenRangeFromWhatItReadAndFetchesOnlyTheRest() {
        server.streamSeconds = 20
        val item = server.library.items.getValue(server.itemId("Nosferatu"))
        val file = server.library.mkv(item).let { mkv -> ByteArray(mkv.size.toInt()).also { mkv.read(0, it, it.size) } }
        val token = server.signIn("anna")
        val proxy = LoopbackProxy(OkHttpClient())
        val url = proxy.localUrl("${server.baseUrl}/Videos/$nosferatu/stream?static=true&ApiKey=$token")
        assertTrue(url, url.startsWith("http://127.0.0.1:") && token !in url)
        fun get(range: String): Pair<HttpURLConnection, ByteArray> =
            (URL(url).openConnection() as HttpURLConnection).let { c ->
                c.setRequestProperty("Range", range)
                c to c.inputStream.use { it.readBytes() }
            }
        fun streamRequests() = server.requests.count { "/stream?" in it }
        // the first 256 KB pass through and stay in the cache
        get("bytes=0-262143")
        // an open range from inside them: the cached bytes, then only the rest from the server
        val (partial, bytes) = get("bytes=200000-")
        assertEquals(206, partial.responseCode)
        assertEquals("bytes 200000-${file.size - 1}/${file.size}", partial.getHeaderField("Content-Range"))
        assertArrayEquals(file.copyOfRange(200000, file.size), bytes)
        assertEquals(2, streamRequests())
        // everything has been read now: the next open range needs no server
        assertArrayEquals(file.copyOfRange(1000, file.size), get("bytes=1000-").second)
        assertEquals(2, streamRequests())
        proxy.close()
    }

    /** A VLC engine for [source], on the app's client and the device's probed capabilities. */
    private fun engine(source: MediaSourceInfo, audio: Int?): VlcEngine {
        val token = server.signIn("anna")
        return VlcEngine(RuntimeEnvironment.getApplication(), get<OkHttpClient>(), get<AndroidCapabilitiesProbe>().capabilities).apply {
            load(LoadRequest("${server.baseUrl}/Videos/$nosferatu/stream?static=true&ApiKey=$token", PlayMethod.DIRECT_PLAY,
                source, 0, audio, null, arrayListOf()))
        }
    }

    /** Nosferatu's media source as the server describes it. */
    private fun source(): MediaSourceInfo {
        val library = server.library
        val json = library.mediaSource(library.items.getValue(server.itemId("Nosferatu")), library.userByName("anna")!!)
        return Json { ignoreUnknownKeys = true }.decodeFromJsonElement(MediaSourceInfo.serializer(), json)
    }

    private fun until(what: () -> Boolean) {
        repeat(400) {
            if (what()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    @Test
    fun vlcAudioGoesOutEncodedOnlyForATrackTheDeviceCanPassThrough() {
        // the TV takes AC3 over HDMI
        ShadowAudioTrack.addDirectPlaybackSupport(
            AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_AC3).setSampleRate(48_000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1).build(),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
        )
        // Nosferatu with an AC3 commentary track
        val source = source().let { s -> s.copy(mediaStreams = s.mediaStreams!!.map { if (it.index == 1) it.copy(codec = "ac3") else it }) }
        val engine = engine(source, 1)
        val vlc = ShadowVlcMediaPlayer.current()
        assertEquals("passthrough AC3", engine.stats.value.audioOutput)
        assertTrue(vlc.audioOutputDevice, vlc.audioOutputDevice.startsWith("encoded:"))
        // the PCM score is decoded to stereo
        engine.selectAudio(0)
        assertEquals("PCM стерео (pcm_s16le)", engine.stats.value.audioOutput)
        assertEquals("stereo", vlc.audioOutputDevice)
        engine.release()
    }

    @Test
    fun vlcReachingTheEndEndsTheEngine() {
        server.streamSeconds = 3
        val engine = engine(source(), null)
        engine.play()
        until { engine.state.value == EngineState(EngineState.Phase.READY, true) }
        until { engine.state.value.phase == EngineState.Phase.ENDED }
        assertEquals(3000L, engine.durationMs)
        assertEquals(3000L, engine.positionMs)
        engine.release()
    }
}
