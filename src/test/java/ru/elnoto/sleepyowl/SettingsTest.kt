/*
 * Drives the Settings screen through remote key presses against a test Jellyfin server, covering
 * accounts, playback defaults, subtitle style, the server-side language preferences, Dolby Vision
 * detection and the About section. The navigation helpers bring the focus to the rail, then down
 * to the profile item, and scenarios start from the Playback section that opening lands on. Every
 * choice is saved asynchronously, so tests poll with waitUntil after each one before making the
 * next. Read-back helpers query PlaybackPreferences, a copy of its files as after a restart, the
 * server's per-user configuration, or rendered Compose semantics and the player's SubtitleView.
 */
package ru.elnoto.sleepyowl

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaCodecList
import ru.elnoto.sleepyowl.core.common.AppDirs
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.SkipMode
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.settings.readLicenseText
import ru.elnoto.sleepyowl.ui.settings.thirdPartyNotices
import ru.elnoto.sleepyowl.ui.theme.AppColors
import java.nio.file.Files

/**
 * Takes the test server, the TV, sign-in and the waiting helpers from TvTest, so each test starts
 * with a new server and no signed-in account.
 */
class SettingsTest : TvTest() {
    /**
     * Exact equality with the "> [label]" line, so a label that is only part of a composite
     * focused line fails here. The screen is the message, so a failure prints it.
     */
    private fun assertFocus(label: String) = assertEquals(screen(), "> [$label]", focused())

    /**
     * Polling form of assertFocus, for focus that only settles after loading or animation.
     */
    private fun waitForFocus(label: String) = waitUntil("the focus on [$label]") { focused() == "> [$label]" }

    /** Left until the shell's rail holds the focus. */
    private fun toRail() {
        // At most six presses, each made only while the Home item isn't focused, so a rail that
        // already holds the focus gets no extra Left. The assert then fails if six were not
        // enough.
        repeat(6) { if ("[Главная]" !in focused()) press("left") }
        assertFocus("Главная")
    }

    /** Down the rail until [label] holds the focus: the libraries above it may still be loading. */
    private fun railDownTo(label: String) {
        // A substring test rather than assertFocus's exact match, so a label found inside a
        // composite line such as "[A | anna | сменить профиль]" also counts.
        repeat(8) { if (label !in focused()) press("down") }
        assertTrue(screen(), label in focused())
    }

    /** Settings through the profile item at the foot of the rail; the rail's focus is on Playback. */
    private fun openSettings() {
        toRail()
        railDownTo("сменить профиль")
        press("ok")
        // Callers count their Down and Right moves from this Playback item.
        waitForFocus("Воспроизведение")
    }

    /** anna's Settings, the focus on the row of audio languages. */
    private fun openLanguages() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        openSettings()
        // One Down from Playback reaches the languages section.
        press("down")
        waitFor("Язык звука")
    }

    /** The tokens of [user] that the stand-in still honours. */
    private fun tokensOf(user: String) = server.tokens.filterValues { it == server.userId(user) }.keys

    /**
     * Null when the key is absent or not a JSON primitive, so a waitUntil comparing it keeps
     * polling instead of throwing.
     */
    private fun config(user: String, key: String) = (server.configuration(user)[key] as? JsonPrimitive)?.content

    // A choice saves a copy of what the screen last read back, so each is waited for before the next.
    private fun savedDefaults() = runBlocking { get<PlaybackPreferences>().defaults.first() }

    /**
     * Each call takes the flow's current value afresh, so repeated polls see later writes.
     */
    private fun savedStyle() = runBlocking { get<PlaybackPreferences>().subtitleStyle.first() }

    /** A fresh PlaybackPreferences on a copy of the app's preference files: what the app reads after a restart. */
    private fun preferencesAfterRestart(): PlaybackPreferences {
        // A new temp directory per call, so copies from earlier calls can't mix in.
        val copy = Files.createTempDirectory("prefs").toFile()
        // Only what has reached disk is copied, so the result shows what is persisted rather than
        // what one instance holds in memory.
        get<AppDirs>().preferences.copyRecursively(copy)
        // Both AppDirs directories point at the copy. The second constructor argument comes from
        // Koin.
        return PlaybackPreferences(PreferenceStores(AppDirs(copy, copy)), get())
    }

    /** The text style that the screen lays out [text] in. */
    private fun textStyleOf(text: String): TextStyle {
        // Depth-first flattening of a semantics subtree, the node itself first.
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        // Searches every Compose root under the top window's decor view. Unmerged semantics keep
        // the exact Text node apart from its merged parent, and first throws when no node shows
        // the text.
        val node = views(tv.top!!.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's layout result. The non-null assertion throws
        // if the node has no such action.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // single() fails unless exactly one layout came back. The style carries the color and font
        // size that were laid out.
        return layouts.single().layoutInput.style
    }

    /**
     * Reads a declared field of SubtitleView by reflection. Because the cast is unchecked, a wrong
     * T only fails where the value is used.
     */
    private fun <T> SubtitleView.field(name: String): T =
        @Suppress("UNCHECKED_CAST")
        (SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)

    @Test
    fun accountsSwitchForgetAndLogOut() {
        signIn("anna")
        // The later sign-in becomes the current account, so the TV starts on it and the first
        // account shows among the other profiles.
        signIn("boris", "")
        tv.start()
        waitFor("Недавно добавлено")
        // the rail's Settings tab
        toRail()
        railDownTo("[Настройки]")
        press("ok")
        waitForFocus("Воспроизведение")
        // Up from Playback reaches the account section above it.
        press("up")
        waitFor("Другие профили на этом ТВ")
        waitFor("boris\n  Сервер «Owl Stand-in» · Jellyfin 10.11.5")
        assertTrue(screen(), "http://127.0.0.1:${server.port}" in screen())
        // Two Rights and a Down reach the switch button on the other profile's row.
        press("right", "right", "down")
        assertFocus("Переключиться")
        press("ok")
        waitFor("Продолжить просмотр")
        assertTrue(screen(), "[A | anna | сменить профиль]" in screen())

        // the profile item: anna forgets boris, whose token the server no longer honours
        openSettings()
        press("up", "right", "right", "down", "right")
        assertFocus("Забыть")
        val boris = tokensOf("boris")
        // Exactly one live token beforehand, so the later check that none survives proves the
        // server-side session was revoked.
        assertEquals(1, boris.size)
        press("ok", "ok")
        // the row goes, and the focus with it
        waitUntil("Других нет") { "Других нет" in screen() && focused().isNotEmpty() }
        assertTrue(boris.none { it in server.tokens })

        press("right", "right")
        assertFocus("Выйти")
        press("ok")
        assertFocus("Точно выйти?")
        // leaving the button disarms it
        press("left", "right")
        assertFocus("Выйти")
        press("ok", "ok")
        waitFor("Выберите сервер")
        // An empty token map means logging out also revoked the current account's own token.
        assertEquals(emptyMap<String, Any>(), server.tokens)
    }

    @Test
    fun withTheTokenRevokedLanguagesShowTheErrorAndLogOutStillSignsOut() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        // Revoked only after Home has loaded, so only later requests, such as the language
        // settings, fail.
        server.revokeTokens()
        openSettings()
        press("down")
        waitFor("Не удалось загрузить настройки с сервера")
        press("right")
        assertFocus("Повторить")
        // Counted before Retry, so the wait below can tell a new load from the earlier failed one.
        val loads = server.requests.count { it.startsWith("GET /Users/Me") }
        press("ok")
        waitUntil("a second load") { server.requests.count { it.startsWith("GET /Users/Me") } > loads && "[Повторить]" in screen() }
        // the token can't be revoked any more: the account still leaves the TV
        press("left", "up", "up", "right", "right")
        assertFocus("Выйти")
        // The first OK arms the button and the second confirms it.
        press("ok", "ok")
        waitFor("Выберите сервер")
    }

    @Test
    fun playbackDefaultsAreSavedAndReadBackAfterARestart() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        openSettings()
        // no Dolby Vision decoder on this device
        assertFalse(screen(), "Dolby Vision" in screen())
        press("right")
        assertFocus("Оригинал")
        // Three steps right of the original quality is 720p. OK selects it and the focus stays on
        // it.
        press("right 3", "ok")
        assertFocus("720p | 4.0 Мбит/с")
        // The 720p choice is stored as a maxBitrate of 4_000_000, the 4.0 Мбит/с on its label.
        waitUntil("720p written") { savedDefaults().maxBitrate == 4_000_000 }
        press("down", "right 2", "ok")
        assertFocus("Через GPU")
        waitUntil("GPU written") { savedDefaults().videoPath == VideoPathSwitchable.Mode.GPU }
        press("down", "right", "ok")
        assertFocus("Сразу")
        waitUntil("intros skipped at once written") { savedDefaults().skipIntro == SkipMode.Auto }
        press("down", "right 2", "ok")
        assertFocus("Не пропускать")
        // The fourth and fifth values are the intro choice made above (Auto) and the last choice
        // (Off).
        val saved = PlaybackDefaults(4_000_000, VideoPathSwitchable.Mode.GPU, false, SkipMode.Auto, SkipMode.Off)
        waitUntil("the last choice written") { savedDefaults() == saved }
        // A fresh instance over the copied files gives the same value, so every choice reached
        // disk.
        assertEquals(saved, runBlocking { preferencesAfterRestart().defaults.first() })
        // a new view model shows the saved choice
        press("back")
        // Home again, its focus back on the card it last had
        waitUntil("Home with a card focused") { "[Главная]" in screen() && "[Аккаунт]" !in screen() && focused().isNotEmpty() }
        openSettings()
        // The chosen option is drawn in AppColors.Text. It is polled because the new view model
        // reads the saved value asynchronously.
        waitUntil("720p shown as chosen") { textStyleOf("720p").color == AppColors.Text }
        press("right")
        assertFocus("720p | 4.0 Мбит/с")
    }

    @Test
    fun playbackPreferencesFallBackSettingBySetting() = runBlocking {
        // Built from the Koin-provided stores, with no UI involved.
        val prefs = PlaybackPreferences(get(), get())
        prefs.setDefaults(PlaybackDefaults(4_000_000, VideoPathSwitchable.Mode.GPU, true, SkipMode.Auto, SkipMode.Off))
        // Invalid values written straight into the store: an unknown enum name, an empty string
        // and an unknown size in the style JSON.
        get<PreferenceStores>()["playback"].edit {
            it[PlaybackPreferences.KEY_VIDEO_PATH] = "HOLOGRAM"
            it[PlaybackPreferences.KEY_SKIP_CREDITS] = ""
            it[PlaybackPreferences.KEY_SUBTITLE_STYLE] = "{\"size\":\"XXL\"}"
        }
        // Each bad setting falls back on its own: video path to AUTO, credits to Button. The valid
        // bitrate, flag and intro mode survive.
        assertEquals(
            PlaybackDefaults(4_000_000, VideoPathSwitchable.Mode.AUTO, true, SkipMode.Auto, SkipMode.Button),
            prefs.defaults.first(),
        )
        // An unreadable style falls back to the default style as a whole, not field by field.
        assertEquals(SubtitleStyle(), prefs.subtitleStyle.first())
        // the original quality is no cap at all
        prefs.setDefaults(PlaybackDefaults(null))
        // A null cap removes the key rather than storing a value.
        assertEquals(null, get<PreferenceStores>()["playback"].data.first()[PlaybackPreferences.KEY_MAX_BITRATE])
        // With the key absent, the defaults read back equal PlaybackDefaults().
        assertEquals(PlaybackDefaults(), prefs.defaults.first())
    }

    @Test
    fun dolbyVisionNeedsBothTheDecoderAndTheDisplay() {
        val context = RuntimeEnvironment.getApplication()
        // Registers a hardware Dolby Vision decoder with a UHD profile level.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.dolby-vision.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/dolby-vision", 3840, 2160))
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.DolbyVisionProfileDvheSt
                            level = CodecProfileLevel.DolbyVisionLevelUhd60
                        }))
                        .build(),
                )
                .build(),
        )
        // The decoder alone is not enough while the display reports no Dolby Vision HDR.
        assertFalse(AndroidCapabilitiesProbe(context).dolbyVisionSupported())
        val display = context.getSystemService(android.hardware.display.DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        (shadowOf(display) as ShadowDisplay).setDisplayHdrCapabilities(
            Display.DEFAULT_DISPLAY, 1000f, 500f, 0.05f, Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION,
        )
        // With both the decoder and a display advertising Dolby Vision, the probe reports support.
        assertTrue(AndroidCapabilitiesProbe(context).dolbyVisionSupported())
    }

    @Test
    fun subtitleStyleIsPreviewedSavedAndHandedToThePlayer() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        openSettings()
        // Two Downs from Playback reach the subtitle style rows. Right lands on the current size,
        // M.
        press("down 2", "right")
        assertFocus("M")
        // The ARGB int of the color option chosen below. It is compared both as a stored int and
        // as a Compose Color.
        val yellow = 0xFFFFE066.toInt()
        press("right", "ok")
        // One step right of M is L.
        waitUntil("L written") { savedStyle().size == SubtitleStyle.Size.L }
        press("down", "right", "ok")
        waitUntil("yellow written") { savedStyle().color == yellow }
        press("down", "right", "ok")
        assertFocus("Плашка")
        val style = SubtitleStyle(SubtitleStyle.Size.L, yellow, SubtitleStyle.Background.BOX)
        waitUntil("the last choice written") { savedStyle() == style }
        val line = "— Ты слышишь? Сигнал снова идёт со дна."
        waitUntil("the preview in yellow") { textStyleOf(line).color == Color(yellow) }
        // Size L scales the preview's 13sp base by 1.25.
        assertEquals(13.sp * 1.25f, textStyleOf(line).fontSize)
        assertEquals(style, runBlocking { preferencesAfterRestart().subtitleStyle.first() })
        // the player's subtitle view gets the style
        press("intent item=10000000000000000000000000000001 play:b=true")
        waitUntil("a subtitle view", 15_000) { views(tv.top!!.window.decorView).any { it is SubtitleView } }
        val view = views(tv.top!!.window.decorView).filterIsInstance<SubtitleView>().single()
        val caption = view.field<CaptionStyleCompat>("style")
        assertEquals(yellow, caption.foregroundColor)
        // The BOX background is handed to the player as this background color.
        assertEquals(0xB8000000.toInt(), caption.backgroundColor)
        // The player's text size uses the same 1.25 factor as the preview.
        assertEquals(1.25f * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION, view.field<Float>("defaultTextSize"))
    }

    @Test
    fun languagesAreReadFromAndSavedToTheServer() {
        openLanguages()
        // anna's configuration on the server: English audio
        press("right")
        // The server's configuration has English audio, so the focus enters on that option.
        assertFocus("Английский")
        // Left then OK picks the option before English, saved as the code "rus".
        press("left", "ok")
        waitUntil("Russian audio") { config("anna", "AudioLanguagePreference") == "rus" }
        // Four Rights reach "Всегда", saved as the mode "Always".
        press("down", "right 4", "ok")
        assertFocus("Всегда")
        waitUntil("subtitles always") { config("anna", "SubtitleMode") == "Always" }
        press("down", "right", "ok")
        assertFocus("Русские")
        waitUntil("Russian subtitles") { config("anna", "SubtitleLanguagePreference") == "rus" }
        // Picking a language also sends PlayDefaultAudioTrack as false.
        assertEquals("false", config("anna", "PlayDefaultAudioTrack"))
    }

    @Test
    fun audioAsInTheFileIsABlankPreferenceAndTheSameChoiceSendsNothing() {
        openLanguages()
        // Right, then two Lefts, reaches the start of the row.
        press("right", "left 2")
        assertFocus("Как в файле")
        press("ok")
        waitUntil("the default track") { config("anna", "PlayDefaultAudioTrack") == "true" }
        // "Как в файле" is saved as a blank language preference plus PlayDefaultAudioTrack true.
        assertEquals("", config("anna", "AudioLanguagePreference"))
        // Counted before the repeated OK, so the final count, one more and that one from the
        // subtitle change, shows the repeat sent nothing.
        val posts = server.requests.count { it.startsWith("POST /Users") }
        press("ok")
        // subtitles off hide the language row
        press("down", "right", "ok")
        assertFocus("Выкл")
        waitUntil("subtitles off") { config("anna", "SubtitleMode") == "None" }
        assertFalse(screen(), "Язык субтитров" in screen())
        assertEquals(posts + 1, server.requests.count { it.startsWith("POST /Users") })
    }

    @Test
    fun aboutShowsVersionDeviceLicencesAndTheTourOnDevelopmentBuilds() {
        // A userdebug build type makes the development tour appear.
        ShadowBuild.setType("userdebug")
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        openSettings()
        press("down 3")
        waitFor("Лицензии")
        assertTrue(screen(), "Версия 0.1.0 (1000) · release" in screen())
        assertTrue(screen(), "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" in screen())
        press("right")
        assertFocus("SleepyOwl | это приложение | GPL-3.0")
        // Six Downs from the app's own licence reach the ass-media entry.
        press("down 6")
        assertFocus("ass-media | субтитры ASS в ExoPlayer | MIT")
        press("ok")
        // Settings slid away (Back before that finds Settings never left, and its focus isn't brought back)
        waitUntil("the licence alone") { "Permission is hereby granted, free of charge" in screen() && "[Аккаунт]" !in screen() }
        press("back")
        // Back returns the focus to the licence row it left.
        waitForFocus("ass-media | субтитры ASS в ExoPlayer | MIT")
        press("left", "down", "right")
        assertFocus("Запустить")
        press("ok")
        waitFor("Тестовый фильм")
        // The tour has started playing once the server receives a start report for its first file.
        waitUntil("the tour's first file playing", 15_000) {
            server.reports.any { it.event == "start" && it.itemId == server.itemId("Nosferatu") }
        }
    }

    @Test
    fun everyLicenceHasItsText() {
        val context = RuntimeEnvironment.getApplication()
        for (component in thirdPartyNotices()) {
            val text = readLicenseText(context, Screen.License(component.name, component.license, component.asset))
            // More than one element, so an empty or one-element licence text fails, naming the
            // asset.
            assertTrue(component.asset, text.size > 1)
        }
    }

    @Test
    fun userBuildsHaveNoTour() {
        // A user build type hides the debug section while About still shows.
        ShadowBuild.setType("user")
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        openSettings()
        assertTrue(screen(), "[О приложении]" in screen())
        assertFalse(screen(), "Отладка" in screen())
    }
}
