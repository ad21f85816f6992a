/*
 * Tests the item details, series and person pages in two ways. Some drive the UI with key presses
 * and deep-link intents and read the rendered screen text. Others call DetailsViewModel and
 * SeriesViewModel directly, resolved from Koin with an item id. The direct tests use `until`,
 * which idles Robolectric's main looper and polls a state value until it is non-null or ten
 * seconds pass. Results are checked against what the `server` fixture recorded (requests, playback
 * reports, user data) or what PlaybackPreferences stored.
 */
package ru.elnoto.sleepyowl

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Shadows.shadowOf
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.details.DetailsModel
import ru.elnoto.sleepyowl.ui.details.DetailsViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesModel
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel
import java.util.UUID

/** Item details, the series page and the person page (issue 7). */
class DetailsTest : TvTest() {
    @Test
    fun movieDetailsOpenSimilarAndPlayWithTheTrackChosenBefore() {
        openFromHome("item=${hex(GENERAL)}")
        waitFor("Comedy, Action")
        val facts = screen()
        for (fact in listOf("The General", "★ 8.1", "1926", "1 ч 18 мин", "A railway engineer chases")) {
            assertTrue(fact, fact in facts)
        }
        // The request path holds the UUID in its dashed `toString` form, while the intents use the
        // dashless `hex` form.
        assertTrue(server.requests.any { it.startsWith("GET /Items/$GENERAL/Images/Backdrop") })
        // the details open on the chosen subtitle ("off"); up is the audio row
        waitFor("> [Выкл]")
        // Up reaches the audio row; right then ok selects the next audio track, the Russian dub.
        press("up", "right", "ok")
        assertTrue(screen(), "> [Русский · Russian dub" in screen())
        // past the subtitles and the cast to the similar row
        press("down", "down")
        assertTrue(screen(), "[Iris Thorne | Режиссёр]" in screen() && "> [Felix Grant | Johnnie Gray]" in screen())
        press("down")
        assertTrue(screen(), "Похожие" in screen())
        press("ok")
        waitFor("A projectionist who dreams of being a detective")
        // the app closed and opened anew on the film: the page keeps the audio chosen for it, and
        // play takes that to the player
        tv.finish()
        // After `finish`, the page is opened straight from the intent without going through Home,
        // so the audio choice can only come from what was stored.
        press("intent item=${hex(GENERAL)}")
        waitFor("> [Выкл]")
        // Two ups reach the button row and two lefts its first button, Смотреть.
        press("up", "up", "left", "left")
        assertTrue(screen(), "> [Смотреть]" in screen())
        press("ok")
        waitFor("[Русский · Russian dub]")
        // Waits for the playback start report for this film; position 0 shows play starts from the
        // beginning, not from a resume point.
        val start = until("start report") { server.reports.firstOrNull { it.event == "start" && it.itemId == GENERAL } }
        assertEquals(0L, start.positionTicks)
    }

    @Test
    fun seriesSeasonsNextUpFavouriteAndSubtitleStyle() {
        openFromHome("series=${hex(SERIES)}")
        // S1E1 is played and S1E2 in progress: the page offers to go on with S1E2
        waitFor("> [Продолжить S1 E2 · ещё 18 мин]")
        // Season chips show played/total episodes: season 1 has one of three played.
        assertTrue("[Сезон 1 | 1/3]" in screen() && "[Сезон 2 | 0/2]" in screen())
        // the tracks tray: past the audio and the three subtitle choices to the sizes
        press("right", "ok")
        waitFor("РАЗМЕР")
        press("down", "down", "down", "down")
        assertTrue(screen(), "> [XL]" in screen())
        press("ok", "back")
        // Backing out of the tray must already have stored the XL size in PlaybackPreferences.
        assertEquals(SubtitleStyle.Size.XL, runBlocking { get<PlaybackPreferences>().subtitleStyle.first().size })
        press("right", "ok")
        // Polls until the server holds the series as a favourite, since the toggle reaches it
        // asynchronously.
        until("favourite series") { true.takeIf { server.userData("anna", SERIES).isFavorite } }
        // down from the buttons to the season chips, the second season, its first episode
        press("left", "left", "down", "right", "down")
        assertTrue(screen(), "> [S2·E01]" in screen())
        assertTrue(screen(), "СЕЗОН 2 · СЕРИЯ 1" in screen() && "A stranger claims the post." in screen())
    }

    @Test
    fun castOpensThePersonAndTheFilmographyOpensItems() {
        openFromHome("item=${hex(GENERAL)}")
        waitFor("> [Выкл]")
        press("down")
        assertTrue(screen(), "> [Felix Grant | Johnnie Gray]" in screen())
        press("ok")
        waitFor("2 фильма")
        waitFor("> []")
        assertTrue("Felix Grant" in screen() && "The General" in screen() && "Sherlock Jr." in screen())
        // newest first: The General, then Sherlock Jr.
        press("right", "ok")
        waitFor("A projectionist who dreams of being a detective")
    }

    @Test
    fun trackChoicesAreRememberedPerFilmAndForTheWholeSeries() {
        signIn()
        val film = details(NOSFERATU)
        val item = film.loaded()
        val audio = item.audio.first { "Russian" in it.label }.index
        val subtitle = item.subtitles.first { "Russian" in it.label }.index
        film.selectAudio(audio)
        film.selectSubtitle(subtitle)
        // Waits until the subtitle is stored for this film, so the second view model reads
        // persisted choices rather than racing the write.
        until("remembered") { runBlocking { get<PlaybackPreferences>().tracks(NOSFERATU) }?.subtitle }
        val again = details(NOSFERATU).also { it.loaded() }
        assertEquals(audio to subtitle, again.state.value.let { it.audio to it.subtitle })
        // another film keeps its own defaults
        val other = details(GENERAL)
        val otherItem = other.loaded()
        assertEquals("English · English", otherItem.audio.first { it.index == other.state.value.audio }.label)
        // A film with no stored choice opens on English audio and no subtitle (null).
        assertEquals(null, other.state.value.subtitle)

        // a choice on an episode holds for the other episodes and the series page
        val episode = details(S1E1)
        val signs = episode.loaded().subtitles.first { "Signs" in it.label }.index
        episode.selectSubtitle(signs)
        // An episode's choice is stored under the series id, which is how S1E3 and the series page
        // pick it up.
        until("remembered for the series") { runBlocking { get<PlaybackPreferences>().tracks(SERIES) } }
        val next = details(S1E3)
        assertEquals(signs, next.also { it.loaded() }.state.value.subtitle)
        val series = series(SERIES)
        series.loaded()
        until("series tracks") { series.state.value.selectedSubtitle }
        assertEquals(signs, series.state.value.selectedSubtitle)
    }

    @Test
    fun playerStartsAtTheResumePointOrFromTheStart() {
        signIn()
        val details = details(METROPOLIS)
        val item = details.loaded()
        // 35 520 000 000 ticks
        assertEquals(3_552_000L, item.resumeMs)
        val streams = StreamSelection(details.state.value.audio, details.state.value.subtitle)
        // Both Player screens carry the same streams; only `fromStart` decides between the resume
        // point and 0.
        assertEquals(Screen.Player(METROPOLIS, 3_552_000L, streams), details.player(fromStart = false))
        assertEquals(Screen.Player(METROPOLIS, 0L, streams), details.player(fromStart = true))
    }

    @Test
    fun flagsReachTheServerAndFlipBackWhenItRefuses() {
        signIn()
        val details = details(GENERAL)
        assertTrue(details.loaded().favorite)
        details.toggleFavorite()
        details.togglePlayed()
        // Both flips must reach the server: no longer a favourite, now played.
        until("flags on the server") { true.takeIf { !server.userData("anna", GENERAL).isFavorite && server.isPlayed("anna", GENERAL) } }
        // a flip the server refuses (401) shows at once and is taken back
        val other = details(NOSFERATU)
        assertFalse(other.loaded().favorite)
        server.revokeTokens()
        other.toggleFavorite()
        // The flip shows in the state at once, before the server answers.
        assertTrue(other.state.value.item!!.favorite)
        // Once the server refuses, the state is turned back and the server's flag stays unset.
        until("favourite taken back") { true.takeIf { !other.state.value.item!!.favorite } }
        assertFalse(server.userData("anna", NOSFERATU).isFavorite)
    }

    @Test
    fun nextUpFollowsTheLastPlayedEpisodeAndStartsOverWhenAllArePlayed() {
        signIn()
        val series = series(SERIES)
        var model = series.loaded()
        // `nextUp` is an index into `episodes`: with S1E1 played and S1E2 in progress it points at
        // S1E2.
        val resumed = model.episodes[model.nextUp]
        assertEquals(S1E2, resumed.id)
        // 3 600 000 000 ticks
        assertEquals(Screen.Player(S1E2, 360_000L), SeriesViewModel.player(resumed))

        val watch = get<WatchRepository>()
        runBlocking { watch.setPlayed(S1E2, true) }
        // Polls until the series state reloads with nextUp moved past the now-played S1E2.
        model = until("reloaded") { series.state.value.item?.takeIf { it.episodes[it.nextUp].id != S1E2 } }
        assertEquals(S1E3, model.episodes[model.nextUp].id)
        assertEquals("Смотреть S1 E3 · 24 мин", model.playLabel)

        runBlocking { watch.setPlayed(SERIES, true) }
        // Marking the series id played must mark every episode; nextUp then wraps to the first
        // episode, and playback starts at 0.
        model = until("all played") { series.state.value.item?.takeIf { it.episodes.all { e -> e.watch.played } } }
        assertEquals(S1E1, model.episodes[model.nextUp].id)
        assertEquals("Смотреть S1 E1 · 24 мин", model.playLabel)
        assertEquals(Screen.Player(S1E1, 0L), SeriesViewModel.player(model.episodes[model.nextUp]))
    }

    /**
     * Signed in, at Home, then a deep link with [extras]: Home's focus, restored once it has
     * loaded, would otherwise land while the page slides in.
     */
    private fun openFromHome(extras: String) {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("intent $extras")
    }

    /**
     * Resolves the view model with the id as its Koin parameter.
     */
    private fun details(id: UUID): DetailsViewModel = GlobalContext.get().get { parametersOf(id) }

    private fun series(id: UUID): SeriesViewModel = GlobalContext.get().get { parametersOf(id) }

    /**
     * Blocks until the view model has loaded its item.
     */
    private fun DetailsViewModel.loaded(): DetailsModel = until("details") { state.value.item }

    private fun SeriesViewModel.loaded(): SeriesModel = until("series") { state.value.item }

    /** Runs the main looper (where the view models work) until [value] gives something. */
    private fun <T : Any> until(what: String, value: () -> T?): T {
        // Ten seconds from now, checked only after each poll, so a value that arrives at the last
        // poll is still accepted.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the tasks posted to the main looper, where the view models update their state.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            assertTrue("no $what", System.currentTimeMillis() < end)
            // Gives work on other threads time to post back before the next idle.
            Thread.sleep(10)
        }
    }

    /**
     * Turns the 36-character dashed UUID into the 32 hex digits these tests pass in intent extras.
     */
    private fun hex(id: UUID) = id.toString().replace("-", "")

    private companion object {
        // The tests address the server's items by these fixed ids, so they must match the items it
        // serves.
        val NOSFERATU: UUID = UUID.fromString("10000000-0000-0000-0000-000000000001")
        val GENERAL: UUID = UUID.fromString("10000000-0000-0000-0000-000000000002")
        val METROPOLIS: UUID = UUID.fromString("10000000-0000-0000-0000-000000000003")
        val SERIES: UUID = UUID.fromString("20000000-0000-0000-0000-000000000001")
        val S1E1: UUID = UUID.fromString("22000000-0000-0000-0000-000000000101")
        val S1E2: UUID = UUID.fromString("22000000-0000-0000-0000-000000000102")
        val S1E3: UUID = UUID.fromString("22000000-0000-0000-0000-000000000103")
    }
}
