package ru.elnoto.sleepyowl

import android.os.SystemClock
import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elnoto.sleepyowl.core.common.AppDirs
import ru.elnoto.sleepyowl.core.data.HomeRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import stubs.jellyfin.Item
import stubs.jellyfin.hex
import java.io.File
import java.util.UUID

/** Home, the rail, a library's grid, folders and the watch menu, from the start against the stand-in. */
class BrowseTest : TvTest() {
    /** The movies of the grid below the sort chips, in order. */
    private fun gridTitles() =
        screen().substringAfter("Непросмотренное]").lines().map { it.trim() }.filter { it in MOVIES }

    private fun requests(part: String) = server.requests.filter { it.startsWith("GET /Items?") && part in it }

    /** Signed in, the TV on at Home, the Movies library opened from the rail. */
    private fun openMovies() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        // Back from the content moves the focus to the rail's tab
        press("back", "down", "down", "down")
        assertEquals("> [Movies]", focused())
        press("ok")
        waitFor("> [БИБЛИОТЕКА | Movies")
    }

    /** From the library's tiles, once Movies' content is in, down to the chips and left to the first. */
    private fun toChips() {
        waitFor("Продолжить просмотр\n  1\n")
        press("down", "down", "down", "down")
        repeat(3) { if ("[А–Я]" !in focused()) press("left") }
        assertEquals("> [А–Я]", focused())
    }

    /** A long press of the remote's [code] key: held past the long-press timeout, then released. */
    private fun hold(code: Int) {
        val root = tv.top!!.window.decorView
        val down = SystemClock.uptimeMillis()
        root.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        tv.advance(800)
        root.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        tv.settle()
    }

    @Test
    fun homeShowsContinueWatchingLatestAndTheLibraryRows() {
        signIn()
        tv.start()
        waitFor("> [СЕРИАЛ")
        val home = screen()
        assertTrue(home, "> [СЕРИАЛ | The Lighthouse Keepers | S1 · E2 · Fog Signal" in home)
        assertTrue(home, "[Metropolis | 1927 · ещё 1 ч 28 мин]" in home)
        assertTrue(home, "Недавно добавлено" in home)
        press("down", "down")
        waitFor("Shows")
        assertTrue(screen(), "Movies\n  4\n" in screen())
    }

    @Test
    fun theRailOpensALibraryAndTheProfileOpensSettings() {
        openMovies()
        assertTrue(screen(), "> [БИБЛИОТЕКА | Movies | 4 фильма]" in screen())
        assertTrue(screen(), Regex("\n  \\d\\d:\\d\\d$").containsMatchIn(screen()))
        press("back", "down", "down", "down", "down", "down")
        assertEquals("> [A | anna | сменить профиль]", focused())
        press("ok")
        waitFor("Настройки\n")
    }

    @Test
    fun aLibrarySortsItsGridByChipAndHidesWatchedWithTheFilter() {
        openMovies()
        toChips()
        press("down")
        // by name: The General (its sort name is "general"), Metropolis, Nosferatu, Sherlock Jr.
        assertEquals(listOf("The General", "Metropolis", "Nosferatu", "Sherlock Jr."), gridTitles())
        press("up", "right", "right", "ok")
        assertEquals("> [Год]", focused())
        press("right", "right", "ok")
        waitFor("> [✓ Непросмотренное]")
        press("wait 500", "down")
        // newest first, without the watched Sherlock Jr.
        assertEquals(listOf("Metropolis", "The General", "Nosferatu"), gridTitles())
    }

    @Test
    fun aBoxSetListsItsMoviesAndOpensOne() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        press("back", "up", "ok", "text silent")
        waitFor("Silent Classics")
        press("right", "right", "right", "right", "right", "right", "right", "ok")
        waitFor("Sherlock Jr. · 1924")
        press("wait 1000")
        assertTrue(screen(), screen().startsWith("  Silent Classics\n  The General · 1926\n> []\n  Nosferatu · 1922"))
        press("ok")
        waitFor("Comedy, Action")
        assertTrue(screen(), "The General" in screen())
    }

    @Test
    fun theWatchMenuMarksAContinueCardPlayedOnTheServerAndHomeDropsIt() {
        signIn()
        tv.start()
        waitFor("> [СЕРИАЛ")
        press("right", "menu")
        waitFor("Назад — закрыть")
        assertEquals("> [Отметить просмотренным]", focused())
        press("ok")
        waitFor("Продолжить просмотр\n  1\n")
        assertTrue(server.isPlayed("anna", server.itemId("Metropolis")))
        assertFalse(screen(), "Metropolis | 1927" in screen())
        // the focus it held stays on Home, on the first card
        waitFor("> [СЕРИАЛ | The Lighthouse Keepers")
    }

    @Test
    fun theUnwatchedCountFollowsAMarkFromTheWatchMenu() {
        openMovies()
        toChips()
        press("right", "right", "right", "right", "ok")
        waitFor("> [✓ Непросмотренное]")
        waitFor("Все фильмы\n  3\n")
        press("wait 500", "down", "menu")
        waitFor("Назад — закрыть")
        assertEquals("> [Отметить просмотренным]", focused())
        press("ok")
        waitFor("Все фильмы\n  2\n")
        assertEquals(2, gridTitles().size)
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    @Test
    fun homeShowsItsDiskSnapshotWhenTheServerIsDownAndFailsWithNothingSaved() = runBlocking {
        signIn()
        // the first home of this account is fetched, then its snapshot is saved
        val fetched = get<HomeRepository>().load().take(2).toList().first()
        // a new start: nothing in memory, the server gone
        get<SessionCache>().apply { drop(SessionCache.Kind.UserData); drop(SessionCache.Kind.Stable) }
        server.close()
        val dirs = get<AppDirs>()
        fun restarted(files: File) = HomeRepository(AppDirs(dirs.preferences, files), get(), get(), get(), get())
        assertEquals(fetched, restarted(dirs.files).load().first())
        // with no snapshot there is nothing to fall back on: the failure reaches the screen's collector
        assertTrue(runCatching { restarted(File(dirs.files, "other")).load().first() }.isFailure)
    }

    @Test
    fun theSortAndTheFilterReachTheServerAndAreRememberedPerLibrary() {
        openMovies()
        toChips()
        press("right", "right", "ok", "right", "right", "ok")
        waitFor("✓ Непросмотренное")
        val sorted = requests("sortBy=ProductionYear")
        assertTrue("$sorted", sorted.any { "sortOrder=Descending" in it && "isPlayed=false" in it })
        assertTrue("${server.requests}", requests("limit=0").any { "isPlayed=false" in it })
        // Shows from the rail, then Home, then the Library tab: it opens at Shows, the library last chosen
        press("back", "down", "down", "down", "ok")
        waitFor("> [БИБЛИОТЕКА | Shows")
        press("back", "up", "ok")
        waitFor("Продолжить просмотр")
        press("back", "down", "ok")
        waitFor("> [БИБЛИОТЕКА | Shows")
        // Movies keeps its sort and filter
        press("left", "wait 1000")
        toChips()
        assertTrue(screen(), "[✓ Непросмотренное]" in screen())
        press("down")
        assertEquals(listOf("Metropolis", "The General", "Nosferatu"), gridTitles())
    }

    @Test
    fun theGridLoadsTheNextPageAsTheFocusMovesDown() {
        // 70 more movies: the grid's first page holds 60
        val movies = server.library.views.first { it.name == "Movies" }
        repeat(70) { n ->
            val id = UUID.fromString("1e000000-0000-0000-0000-%012d".format(n))
            val item = Item(id, buildJsonObject {
                put("Id", hex(id)); put("Type", "Movie"); put("Name", "Reel %02d".format(n))
                put("ProductionYear", 1930); put("MediaStreams", JsonPrimitive("film"))
            })
            item.parent = movies
            movies.children += item
            server.library.items[id] = item
        }
        openMovies()
        toChips()
        press("down")
        assertTrue(requests("startIndex=60").isEmpty())
        // a row at a time, as a remote's presses come
        repeat(13) { press("down", "wait 300") }
        waitFor("Reel 69")
        assertEquals(1, requests("startIndex=60&limit=60").size)
    }

    @Test
    fun aLongPressMarksAPlayedCardUnplayedAndAFailedSaveKeepsTheMenuOpen() {
        openMovies()
        toChips()
        press("down")
        // the grid in name order: The General, Metropolis, Nosferatu, Sherlock Jr. (played)
        press("right", "right", "right")
        assertTrue(screen(), "Sherlock Jr.\n  1924 · ★ 8.2\n> []" in screen())
        hold(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Просмотрен\n")
        assertEquals("> [Отметить непросмотренным]", focused())
        press("ok")
        waitFor("Sherlock Jr.\n  1924 · ★ 8.2\n> []")
        assertFalse(server.isPlayed("anna", server.itemId("Sherlock Jr.")))
        // the grid reloads: the card's menu now offers to mark it played
        press("wait 2000", "menu")
        assertEquals("> [Отметить просмотренным]", focused())
        server.close()
        press("ok")
        waitFor("Не удалось сохранить")
        assertTrue(screen(), "Назад — закрыть" in screen())
    }

    private companion object {
        val MOVIES = setOf("Metropolis", "The General", "Sherlock Jr.", "Nosferatu")
    }
}
