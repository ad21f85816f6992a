package ru.elnoto.sleepyowl

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.ui.Screen
import stubs.tv.LauncherShell
import java.util.UUID

class LauncherTest : TvTest() {
    /**
     * The rows of this test's app: an app of an earlier test in this JVM runs on, and may publish
     * to the launcher of this one.
     */
    private fun rows() = LauncherShell.rows.toList().filter { "127.0.0.1:${server.port}" in it.toString() }

    /** Lets time pass until the launcher holds [count] rows; the newest. */
    private fun row(count: Int): JSONArray {
        var waited = 0
        while (rows().size < count) {
            assertTrue("${rows().size} rows after 15 s; ${server.baseUrl}: ${LauncherShell.rows}", waited < 15_000)
            tv.advance(100); waited += 100
        }
        return rows()[count - 1]
    }

    /** Presses [key] until the focused line starts with [text]. */
    private fun moveTo(text: String, key: String) {
        repeat(6) { if (screen().lines().none { it.startsWith("> $text") }) press(key) }
        assertTrue(screen(), screen().lines().any { it.startsWith("> $text") })
    }

    private fun intentOf(card: org.json.JSONObject) = Intent.parseUri(card.getString("intent"), Intent.URI_INTENT_SCHEME)

    @Test
    fun feedPublishesContinueWatchingCardsAndAgainWhenUserDataChange() {
        signIn()
        tv.start()
        val first = row(1)
        assertEquals(first.toString(), 2, first.length())
        val episode = first.getJSONObject(0)
        assertEquals("The Lighthouse Keepers · S1 E2", episode.getString("title"))
        assertEquals("ещё 18 мин", episode.getString("subtitle"))
        assertEquals(0.25, episode.getDouble("progress"), 0.0)
        assertTrue(episode.getString("image"), episode.getString("image").startsWith("${server.baseUrl}/Items/22000000-0000-0000-0000-000000000102/Images/Primary?"))
        val opens = intentOf(episode)
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("22000000000000000000000000000102", opens.getStringExtra("item"))
        assertEquals("20000000000000000000000000000001", opens.getStringExtra("series"))
        assertTrue(opens.getBooleanExtra("play", false))
        assertEquals(360_000L, opens.getLongExtra("start", 0))
        val movie = first.getJSONObject(1)
        assertEquals("Metropolis", movie.getString("title"))
        assertEquals("ещё 1 ч 28 мин", movie.getString("subtitle"))
        assertEquals(0.4, movie.getDouble("progress"), 0.0)
        assertTrue(movie.getString("image"), "/Items/10000000-0000-0000-0000-000000000003/Images/Thumb?" in movie.getString("image"))
        assertFalse(intentOf(movie).hasExtra("series"))
        // Metropolis marked as watched on its page: the row is sent again without it
        press("intent item=10000000000000000000000000000003")
        waitFor("С начала")
        moveTo("[Продолжить", "up")
        press("right 3", "ok")
        val second = row(2)
        assertEquals(second.toString(), 1, second.length())
        assertEquals("The Lighthouse Keepers · S1 E2", second.getJSONObject(0).getString("title"))
        assertTrue(server.isPlayed("anna", server.itemId("Metropolis")))
    }

    @Test
    fun intentsOpenTheScreensTheyNameWhetherTheyStartTheAppOrReachItRunning() {
        signIn()
        press("launch item=10000000-0000-0000-0000-000000000002")
        waitFor("Смотреть")
        assertTrue(screen(), "The General" in screen())
        press("intent item=10000000000000000000000000000003 play:b=true start:l=60000")
        waitFor("О ФИЛЬМЕ")
        // the player goes on with Metropolis from a minute in
        assertTrue(screen(), "Metropolis" in screen() && screen().lines().any { Regex("\\s+1:0\\d").matches(it) })
        // the player lies above the item's page, and that above Home (Back first hides its controls)
        repeat(3) { if ("ПАРАМЕТРЫ ВОСПРОИЗВЕДЕНИЯ" !in screen()) press("back") }
        waitFor("ПАРАМЕТРЫ ВОСПРОИЗВЕДЕНИЯ")
        assertTrue(screen(), "Metropolis" in screen())
        press("back")
        waitFor("Продолжить просмотр")
        // an intent naming neither an item nor a series changes nothing
        fun home() = screen().lines().filterNot { Regex("\\s+\\d\\d:\\d\\d").matches(it) } // without the clock
        press("wait 1000") // Home has taken in the playback
        val before = home()
        press("intent play:b=true audio:i=1")
        assertEquals(before, home())
    }

    @Test
    fun aCardOpenedWhileSignedOutShowsEachScreensErrorAndSignInThenReachesHome() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            press("launch item=10000000000000000000000000000001 play:b=true")
            waitFor("Не удалось воспроизвести")
            press("back")
            waitFor("Не удалось загрузить: Нет активной сессии")
            press("back")
            waitUntil("Home's error") { "Не удалось загрузить: Нет активной сессии" in screen() && "[Главная]" in screen() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
        // signed in, the next start reaches Home
        tv.finish()
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
    }

    @Test
    fun withoutTheLaunchersProviderNothingIsFetchedOrSent() {
        signIn()
        runBlocking { get<LauncherFeed>().publish() }
        assertTrue(server.requests.toString(), server.requests.none { "/Resume" in it || "/NextUp" in it })
        assertEquals(emptyList<JSONArray>(), rows())
    }

    @Test
    fun aNextEpisodeCardCarriesNoProgressOrStartAndAnUnchangedRowIsNotSentAgain() {
        server.library.setPlayed(server.library.userByName("anna")!!, server.library.items.getValue(server.itemId("Fog Signal")), true)
        signIn()
        tv.start()
        val row = row(1)
        assertEquals(listOf("Metropolis", "The Lighthouse Keepers · S1 E3"), (0 until row.length()).map { row.getJSONObject(it).getString("title") })
        val next = row.getJSONObject(1)
        assertEquals("следующая серия", next.getString("subtitle"))
        assertFalse(next.toString(), next.has("progress"))
        val opens = intentOf(next)
        assertEquals("22000000000000000000000000000103", opens.getStringExtra("item"))
        assertEquals("20000000000000000000000000000001", opens.getStringExtra("series"))
        assertFalse(opens.hasExtra("start"))
        runBlocking { get<LauncherFeed>().publish() }
        assertEquals(1, rows().size)
    }

    @Test
    fun intentTargetsFollowTheExtrasAndIgnoreNegativeTracksAndIdsThatDoNotParse() {
        signIn()
        tv.start()
        val activity = tv.top as MainActivity
        val item = UUID.fromString("10000000-0000-0000-0000-000000000001")
        val series = UUID.fromString("20000000-0000-0000-0000-000000000001")
        val episode = UUID.fromString("22000000-0000-0000-0000-000000000103")
        fun target(vararg extras: Pair<String, Any>) = activity.intentTarget(Intent().apply {
            for ((k, v) in extras) when (v) {
                is Boolean -> putExtra(k, v)
                is Int -> putExtra(k, v)
                is Long -> putExtra(k, v)
                else -> putExtra(k, v.toString())
            }
        })
        assertEquals(listOf(Screen.Detail(item)), target("item" to "10000000000000000000000000000001"))
        assertEquals(listOf(Screen.Detail(item)), target("item" to "$item", "audio" to 1))
        assertEquals(
            listOf(Screen.Detail(item), Screen.Player(item, 0, StreamSelection(null, 2))),
            target("item" to "$item", "play" to true, "audio" to -1, "sub" to 2),
        )
        assertEquals(
            listOf(Screen.Detail(item), Screen.Player(item, 5_000, StreamSelection(1, null))),
            target("item" to "$item", "play" to true, "start" to 5_000L, "audio" to 1, "sub" to -3),
        )
        assertEquals(
            listOf(Screen.Series(series, episode), Screen.Player(episode, 0, null)),
            target("item" to "$episode", "series" to "$series", "play" to true),
        )
        assertEquals(listOf(Screen.Series(series, episode)), target("series" to "$series", "episode" to "22000000000000000000000000000103"))
        assertEquals(listOf(Screen.Series(series, null)), target("series" to "$series", "item" to "not-an-id"))
        assertEquals(null, target("item" to "10000000", "play" to true))
    }
}
