package ru.elnoto.sleepyowl

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.SkipMode
import ru.elnoto.sleepyowl.ui.model.CardMapper
import ru.elnoto.sleepyowl.ui.player.buildPlayerInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.UUID

class PlaybackTest : TvTest() {
    private val nosferatu = "10000000000000000000000000000001"
    private val metropolis = "10000000000000000000000000000003"
    private val sherlock = "10000000000000000000000000000004"

    /** The PCM the TV's audio output got last, for the tone it plays (each audio track has its own). */
    private val heard = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN)
    private val ears = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(heard) { for (b in data) { if (!heard.hasRemaining()) heard.clear(); heard.put(b) } }
    }.also { ShadowAudioTrack.addAudioDataListener(it) }

    @After
    fun deaf() = ShadowAudioTrack.removeAudioDataListener(ears)

    /** The tone's frequency to 100 Hz: upward zero crossings a second, at 8 kHz. */
    private fun heardHz(): Int = synchronized(heard) {
        val samples = (0 until heard.capacity() / 2).map { heard.getShort(it * 2).toInt() }
        (samples.zipWithNext().count { (a, b) -> a < 0 && b >= 0 } * 8000 / samples.size + 50) / 100 * 100
    }

    private fun uuid(id: String): UUID = UUID.fromString(id.replace(Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5"))

    /** Moves the focus up, then left, until it is on [text]. */
    private fun focus(text: String) {
        for (key in listOf("up", "up", "up", "up", "up", "up", "left", "left", "left")) {
            if (text in focused()) return
            press(key)
        }
        assertTrue("no focus on $text:\n${screen()}", text in focused())
    }

    /** Whether the OSD shows: its last chip names the engine. */
    private fun osdShown() = screen().lines().any { it.removePrefix("> ").trim() in listOf("[ExoPlayer]", "[VLC]", "[—]") }

    /** Shows the OSD when it has hidden by itself (5 s without keys): up shows it with the play button focused. */
    private fun osd() {
        if (!osdShown()) press("up")
    }

    /** Opens an OSD chip's panel: the OSD shows with the play button focused, the chips follow it. */
    private fun panel(chip: String, vararg then: String) {
        osd()
        // from the timeline (a bare "> ") down to the controls
        if (focused().trim() == ">") press("down")
        for (i in 0..5) { if (chip in focused()) break; press("right") }
        assertTrue("no chip $chip:\n${screen()}", chip in focused())
        press("ok")
        for (choice in then) {
            for (i in 0..8) { if (choice in focused()) break; press("up") }
            for (i in 0..8) { if (choice in focused()) break; press("down") }
            assertTrue("no choice $choice:\n${screen()}", choice in focused())
            press("ok")
        }
    }

    /** The time the OSD shows, in ms. */
    private fun osdMs(): Long {
        osd()
        // the played time stands above the time left ("−1:33:54"), once the duration is known
        waitUntil("the OSD's time") { screen().lines().any { it.trim().startsWith("−") } }
        val lines = screen().lines().map { it.trim() }
        val t = lines[lines.indexOfFirst { it.startsWith("−") } - 1]
        return t.split(":").fold(0L) { a, p -> a * 60 + p.toLong() } * 1000
    }

    /** The start reports the server got, in order. */
    private fun started() = server.reports.filter { it.event == "start" }

    /** Back first closes what the player shows (a panel, then the OSD), then leaves it; the server hears the stop. */
    private fun leavePlayer() {
        var backs = 0
        while (osdShown()) {
            assertTrue("the OSD stays:\n${screen()}", backs++ < 3)
            press("back")
        }
        press("back")
        waitUntil("the stop") { server.reports.count { it.event == "stopped" } >= started().size }
    }

    /** Forgets the tone heard so far. */
    private fun forgetHeard() {
        synchronized(heard) { Arrays.fill(heard.array(), 0); heard.clear() }
    }

    private fun subtitleView(): SubtitleView = views(tv.top!!.window.decorView).filterIsInstance<SubtitleView>().single()

    @Suppress("UNCHECKED_CAST")
    private fun cues(): List<String> = (SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }
        .get(subtitleView()) as List<Cue>).map { it.text.toString() }

    private fun JsonObject.long(key: String): Long? = this[key]?.jsonPrimitive?.content?.toLongOrNull()

    @Test
    fun resumesFromDetailsAndReportsPlaybackToTheServer() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$metropolis")
        waitFor("Metropolis")
        focus("Продолжить")
        // the loading badge shows until the stream plays (looked for at every frame)
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("the loading badge", step = 16) { "ЗАГРУЗКА" in screen() }
        waitUntil("the start") { started().isNotEmpty() }
        waitUntil("the end of the loading") { "ЗАГРУЗКА" !in screen() }
        // the app asks with the TV's profile from the resume point (40 % of 148 min), and starts there
        val info = server.playbackInfos.single()
        assertTrue(info["DeviceProfile"].toString(), "SleepyOwl / ExoPlayer" in info["DeviceProfile"].toString())
        assertEquals(3552L * 10_000_000, info.long("StartTimeTicks"))
        val start = server.reports.single { it.event == "start" }
        assertEquals("DirectPlay", start.playMethod)
        assertTrue(server.requests.any { it.startsWith("GET /Videos/${uuid(metropolis)}/stream?static=true") })
        // progress goes to the server every 10 s of play
        waitUntil("two progress reports, the last 10 s on", 30_000) {
            val progress = server.reports.filter { it.event == "progress" }
            progress.size >= 2 && progress.last().positionTicks!! > start.positionTicks!! + 10 * 10_000_000L
        }
        leavePlayer()
        waitFor("Metropolis")
        val stop = server.reports.last()
        assertEquals("stopped", stop.event)
        assertEquals(stop.positionTicks, server.userData("anna", uuid(metropolis)).playbackPositionTicks)
    }

    @Test
    fun osdPausesSeeksWithTheDpadAndShowsTheStream() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        // the OSD shows at the start (after 5 s without keys it hides: up shows it again)
        waitUntil("the start, with the play button focused") { if (started().isNotEmpty()) osd(); started().isNotEmpty() && focused() == "> []" }
        // OK on the focused play button pauses: the server hears it, and time stands still
        press("ok")
        waitUntil("the paused report") { server.reports.last().isPaused }
        // the OSD's time follows the player's twice a second
        press("wait 1000")
        val paused = osdMs()
        press("wait 3000")
        assertEquals(paused, osdMs())
        press("ok")
        waitUntil("the playing report") { !server.reports.last().isPaused }
        // with the OSD hidden, right scrubs 10 s ahead and the player seeks there (the OSD shows the
        // target for 1.8 s, then the player's time again)
        press("up")
        val before = osdMs()
        press("back")
        assertTrue(screen(), !osdShown())
        press("right", "wait 2000")
        assertTrue("${osdMs()} after $before", osdMs() >= before + 10_000)
        // the engine chip opens the stream's rows: the card of direct play heads them, and the
        // container stays MKV (a transcode reads "MKV → HLS"); Закрыть below the rows takes the focus,
        // which may scroll the card's title under the panel's header
        panel("[ExoPlayer]")
        waitFor("ДИАГНОСТИКА")
        assertTrue(screen(), "Файл воспроизводится без изменений" in screen() && "Контейнер\n  MKV\n" in screen())
    }

    @Test
    fun tracksChosenInTheOsdPlayAndAreRememberedForTheFilm() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitUntil("the organ score") { heardHz() == 400 }
        panel("English · Organ score", "Русский · Russian commentary")
        waitUntil("the commentary") { heardHz() == 600 }
        // the Russian subtitles are a file beside the film: their cues show over it
        panel("Субтитры выкл", "Русский · Russian")
        var waited = 0
        while (cues().none { "(Russian)" in it } && waited < 15_000) { press("wait 500"); waited += 500 }
        assertTrue(cues().toString(), cues().single().matches(Regex("Nosferatu 0:\\d1 \\(Russian\\)")))
        // the choice stays with the film
        leavePlayer()
        forgetHeard()
        press("intent item=$nosferatu play:b=true")
        waitUntil("the second start") { started().size == 2 }
        assertEquals(1, server.playbackInfos.last().long("AudioStreamIndex")?.toInt())
        assertEquals(3, server.playbackInfos.last().long("SubtitleStreamIndex")?.toInt())
        waitUntil("the commentary again") { heardHz() == 600 }
    }

    @Test
    fun qualityCapRelaunchesTheStreamWithIt() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitUntil("some seconds of play") { started().isNotEmpty() && osdMs() >= 2000 }
        val at = osdMs()
        panel("[Оригинал]", "480p")
        waitUntil("the relaunch") { started().size == 2 }
        osd()
        assertTrue(screen(), "[480p]" in screen())
        val relaunch = server.playbackInfos.last()
        assertEquals(2, server.playbackInfos.size)
        assertEquals(1_500_000L, relaunch.long("MaxStreamingBitrate"))
        assertTrue("${relaunch.long("StartTimeTicks")} from $at", relaunch.long("StartTimeTicks")!! >= at * 10_000)
        assertEquals(listOf("start", "stopped", "start"), server.reports.map { it.event }.filter { it != "progress" })
        // a relaunch the server refuses (401) ends in the player's error card
        panel("[480p]")
        while ("Оригинал" !in focused()) press("up")
        server.revokeTokens()
        press("ok")
        waitFor("Не удалось воспроизвести")
        assertTrue(screen(), "Ошибка запуска воспроизведения" in screen())
    }

    @Test
    fun introSkipButtonSkipsToTheEndOfTheIntro() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$sherlock play:b=true start:l=5000")
        waitFor("Пропустить заставку", 20_000)
        // with the OSD hidden (by itself, 5 s after the start) the button has the focus
        waitUntil("the button's focus", 8000) { !osdShown() && "Пропустить заставку" in focused() }
        press("ok")
        assertTrue("Пропустить" !in screen())
        // the OSD's time follows the player's twice a second
        waitUntil("the end of the intro") { osdMs() >= 70_000 }
    }

    @Test
    fun nextEpisodeCardAndEpisodeDrawerPlayTheNextEpisodes() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        val series = "20000000000000000000000000000001"
        press("intent item=22000000000000000000000000000101 series=$series play:b=true start:l=1340000")
        // the credits start at 22:30: the card counts down to the next episode
        waitFor("Смотреть сейчас", 30_000)
        assertTrue(screen(), "S1 · E2 · Fog Signal" in screen())
        // with the OSD hidden (by itself, 5 s after the last key) the card has the focus
        waitUntil("the card's focus", 8000) { !osdShown() && "Смотреть сейчас" in focused() }
        press("ok")
        waitUntil("the second episode") { started().size == 2 }
        val second = started().last()
        assertEquals(uuid("22000000000000000000000000000102"), second.itemId)
        // Fog Signal is in progress: it resumes where it was left
        assertEquals(server.playbackInfos.last().long("StartTimeTicks"), second.positionTicks)
        assertTrue(second.positionTicks!! > 0)
        // down opens the season's episodes at the one playing, once its season has loaded (one
        // opened before shows the first episode's: Back closes it, down opens it again)
        waitUntil("the season's episodes at the second") {
            if ("СЕЗОН 1 · СЕРИИ" !in screen()) press("down") else if ("E02 | СЕЙЧАС" !in focused()) press("back")
            "СЕЗОН 1 · СЕРИИ" in screen() && "E02 | СЕЙЧАС" in focused()
        }
        // the third one plays from the start
        press("right", "ok")
        waitUntil("the third episode") { started().size == 3 }
        val third = started().last()
        assertEquals(uuid("22000000000000000000000000000103"), third.itemId)
        assertEquals(0L, third.positionTicks)
    }

    @Test
    fun theDrawersPageButtonsOpenThePageInPlaceOfThePlayer() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitUntil("the start") { started().isNotEmpty() }
        // with the OSD hidden (by itself, 5 s after the start) down opens the drawer
        waitUntil("the OSD hidden", 8000) { !osdShown() }
        press("down")
        waitFor("> [Страница фильма]")
        press("ok")
        waitFor("ПАРАМЕТРЫ ВОСПРОИЗВЕДЕНИЯ")
        assertTrue(screen(), "Nosferatu" in screen())
        // the page stands once, in the player's place
        press("back")
        waitFor("Продолжить просмотр")
        // an episode's drawer leads to its series, at the episode
        press("intent item=22000000000000000000000000000101 series=20000000000000000000000000000001 play:b=true")
        waitUntil("the episode's start") { started().size == 2 }
        waitUntil("the OSD hidden", 8000) { !osdShown() }
        press("down")
        waitFor("[К сериалу]")
        focus("[К сериалу]")
        press("ok")
        waitFor("СЕРИАЛ · 2 СЕЗОНА")
        waitFor("> [S1·E01")
        press("back")
        waitFor("Продолжить просмотр")
    }

    @Test
    fun theCreditsModesPlayTheNextEpisodeAsTheSettingsTellThem() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        val lamp = "22000000000000000000000000000101"
        fun play(startMs: Long) = press("intent item=$lamp series=20000000000000000000000000000001 play:b=true start:l=$startMs")
        fun credits(mode: SkipMode) = runBlocking { get<PlaybackPreferences>().setDefaults(PlaybackDefaults(skipCredits = mode)) }
        fun countdown() = Regex("СЛЕДУЮЩАЯ ЧЕРЕЗ (\\d+) С").find(screen())?.groupValues?.get(1)?.toInt()
        val fog = uuid("22000000000000000000000000000102")
        // «Кнопка»: the card counts down over the credits (22:30 to 24:00), its end plays the next
        play(1_428_000)
        waitUntil("the card") { countdown() != null }
        assertTrue(screen(), countdown()!! in 5..12)
        waitUntil("the next episode", 30_000) { started().size == 2 }
        assertEquals(fog, started().last().itemId)
        // «Сразу»: the next one starts as the credits begin
        credits(SkipMode.Auto)
        play(1_345_000)
        waitUntil("the next episode", 30_000) { started().size == 4 }
        assertEquals(fog, started().last().itemId)
        val stop = server.reports.last { it.event == "stopped" && it.itemId == uuid(lamp) }
        assertTrue("${stop.positionTicks}", stop.positionTicks!! < 1_360L * 10_000_000)
        // «Не пропускать»: no card over the credits until 30 s before the end
        credits(SkipMode.Off)
        play(1_400_000)
        waitUntil("the start") { started().size == 5 }
        press("wait 3000")
        assertEquals(null, countdown())
        waitUntil("the card", 20_000) { countdown() != null }
        assertTrue(screen(), countdown()!! in 25..30)
    }

    @Test
    fun engineChosenInTheOsdRelaunchesTheStream() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitUntil("the start") { started().isNotEmpty() }
        panel("[ExoPlayer]", "VLC")
        waitUntil("VLC's start") { started().size == 2 }
        osd()
        assertTrue(screen(), "[VLC]" in screen())
        assertTrue(server.playbackInfos.last()["DeviceProfile"].toString().contains("VLC"))
        assertEquals(listOf("start", "stopped", "start"), server.reports.map { it.event }.filter { it != "progress" })
    }

    @Test
    fun failingEngineFallsBackToTheNextThenToOneTranscode() {
        server.damagedFiles = true
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        // ExoPlayer can't read the file, nor can VLC next; VLC then plays the server's transcode
        waitUntil("the transcode", 30_000) { started().size == 3 }
        assertEquals(listOf("ExoPlayer", "VLC", "VLC"), server.playbackInfos.map { if ("VLC" in it["DeviceProfile"].toString()) "VLC" else "ExoPlayer" })
        assertEquals(listOf("DirectPlay", "DirectPlay", "Transcode"), started().map { it.playMethod })
        assertEquals("false", server.playbackInfos.last()["EnableDirectPlay"]?.jsonPrimitive?.content)
        osd()
        assertTrue(screen(), "[VLC]" in screen())
    }

    @Test
    fun startFailureShowsTheErrorCardAndBackLeaves() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        // a box set has no media of its own
        press("intent item=b0000000000000000000000000000001")
        waitFor("Silent Classics")
        focus("Смотреть")
        press("ok")
        waitFor("Не удалось воспроизвести")
        assertTrue(screen(), "Ошибка запуска воспроизведения" in screen() && "[Назад]" in screen())
        // Back on an error leaves the player at once
        press("back")
        waitUntil("the box set's page") { "Не удалось воспроизвести" !in screen() && "Silent Classics" in screen() }
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun introSkipsByItselfWhenTheDefaultsSayAuto() {
        signIn()
        runBlocking { get<PlaybackPreferences>().setDefaults(PlaybackDefaults(skipIntro = SkipMode.Auto)) }
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$sherlock play:b=true start:l=5000")
        waitFor("ПРОПУЩЕНО: ЗАСТАВКУ", 20_000)
        assertTrue("Пропустить заставку" !in screen())
        waitUntil("the end of the intro") { osdMs() >= 70_000 }
    }

    @Test
    fun withoutDirectPlayTheServersTranscodePlaysAndItsEncodingEndsWithIt() {
        server.allowDirectPlay = false
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true")
        waitUntil("the start") { started().isNotEmpty() }
        assertEquals("Transcode", started().single().playMethod)
        assertTrue(server.requests.any { "/stream.wav?static=false" in it })
        osd()
        assertTrue(screen(), "[ExoPlayer]" in screen())
        leavePlayer()
        waitUntil("the stop") { server.requests.any { it.startsWith("DELETE /Videos/ActiveEncodings") } }
        assertEquals("stopped", server.reports.last().event)
    }

    @Test
    fun subtitleStyleFromTheSettingsDressesTheSubtitles() {
        signIn()
        runBlocking { get<PlaybackPreferences>().setSubtitleStyle(SubtitleStyle(SubtitleStyle.Size.L, YELLOW, SubtitleStyle.Background.BOX)) }
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent item=$nosferatu play:b=true sub:i=3")
        // the engine is dressed before it starts
        waitUntil("the start") { started().isNotEmpty() }
        fun field(name: String) = SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(subtitleView())
        val style = field("style") as CaptionStyleCompat
        assertEquals(YELLOW, style.foregroundColor)
        assertEquals(0xB8000000.toInt(), style.backgroundColor)
        assertEquals(1.25f * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION, field("defaultTextSize") as Float, 0.0001f)
    }

    @Test
    fun subtitlesTurnedOffStayOffForTheWholeSeries() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        val series = "20000000000000000000000000000001"
        press("intent item=22000000000000000000000000000101 series=$series play:b=true")
        waitUntil("the start") { started().isNotEmpty() }
        // the forced Signs track is on by default
        panel("English · Signs", "Выкл")
        waitFor("[Субтитры выкл]")
        leavePlayer()
        press("intent item=22000000000000000000000000000103 series=$series play:b=true")
        waitUntil("the third episode") { started().size == 2 }
        assertEquals(null, server.playbackInfos.last().long("SubtitleStreamIndex"))
        osd()
        assertTrue(screen(), "[Субтитры выкл]" in screen())
    }

    @Test
    fun chaptersAfterTheFirstMarkTheTimeline() {
        signIn()
        val details = runBlocking { get<LibraryRepository>().details(uuid(nosferatu)) }
        assertEquals(listOf(1_200_000L, 3_000_000L, 4_800_000L), buildPlayerInfo(get<CardMapper>(), details).chaptersMs)
    }

    private companion object {
        const val YELLOW = 0xFFFFE066.toInt()
    }
}
