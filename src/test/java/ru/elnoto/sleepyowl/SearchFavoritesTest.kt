package ru.elnoto.sleepyowl

import android.view.InputDevice
import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elnoto.sleepyowl.core.data.SearchHistory

class SearchFavoritesTest : TvTest() {
    /** Opens a root tab through the rail: Left until the rail holds focus, then Up/Down to [tab]. */
    private fun tab(tab: String) {
        val tabs = listOf("Поиск", "Главная", "Библиотека", "Избранное")
        repeat(10) { if (screen().lines().none { it.startsWith("> [") && it.removePrefix("> [").removeSuffix("]") in tabs }) press("left") }
        val at = tabs.indexOf(screen().lines().first { it.startsWith("> [") }.removePrefix("> [").removeSuffix("]"))
        val to = tabs.indexOf(tab)
        press(if (to < at) "up ${at - to}" else "down ${to - at}", "ok")
    }

    /** Presses [key] until the focused line starts with [text]. */
    private fun moveTo(text: String, key: String) {
        repeat(6) { if (screen().lines().none { it.startsWith("> $text") }) press(key) }
        assertTrue(screen(), screen().lines().any { it.startsWith("> $text") })
    }

    private fun favourite(user: String, item: String, on: Boolean) =
        server.library.setFavorite(server.library.userByName(user)!!, server.library.items.getValue(server.itemId(item)), on)

    @Test
    fun searchTypedOnTheOnScreenKeyboardFindsGroupsAndIsOfferedAgainNextTime() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        tab("Поиск")
        // before any query: the latest items
        waitFor("НЕДАВНО ДОБАВЛЕНО")
        assertTrue(screen(), "Metropolis" in screen())
        // "li" on the latin layout: the layout key, then L (row 2, column 6) and I (three to its left)
        press("down 6", "right 2", "ok", "up 5", "ok", "left 3", "ok")
        waitFor("НАЙДЕНО: 5")
        val found = screen()
        assertTrue(found, "Li" in found && "Movies" in found && "Metropolis" in found && "Shows" in found)
        assertFalse(found, "The General" in found)
        // a found card opens its screen, and the query joins the history
        press("right 6")
        for (text in listOf("The Lighthouse Keepers", "Люди", "Elias Fenwick", "Felix Grant")) {
            assertTrue("$text on:\n${screen()}", text in screen())
        }
        press("ok")
        waitFor("СЕРИАЛ · 2 СЕЗОНА")
        press("back")
        // the query wiped under the focused card: the focus goes to the keyboard, where typing searches
        waitUntil("the focus back on the card") { focused() == "> []" }
        press("del 2")
        waitFor("НЕДАВНИЕ ЗАПРОСЫ")
        waitUntil("the focus on a key") { Regex("> \\[.]").matches(focused()) }
        press("text nos")
        waitFor("НАЙДЕНО: 1")
        tab("Главная")
        waitFor("Продолжить просмотр")
        tab("Поиск")
        waitFor("НЕДАВНИЕ ЗАПРОСЫ")
        assertTrue(screen(), "[li]" in screen())
        press("text zzz")
        waitFor("Ничего не нашлось по «zzz». Попробуйте часть названия или имя актёра.")
        assertTrue(screen(), "НАЙДЕНО: 0" in screen())
    }

    @Test
    fun favouritesOfEachLibraryFilterByChipAndLeaveWhenUnmarked() {
        favourite("anna", "The Lighthouse Keepers", true)
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        tab("Избранное")
        waitFor("2 тайтла")
        val all = screen()
        for (text in listOf("[Всё | 2]", "[Movies | 1]", "[Shows | 1]", "The General", "The Lighthouse Keepers")) {
            assertTrue("$text on:\n$all", text in all)
        }
        press("right")
        assertTrue(screen(), "> [Movies | 1]" in screen())
        press("ok")
        var waited = 0
        while ("The Lighthouse Keepers" in screen()) {
            assertTrue(screen(), waited < 5_000)
            tv.advance(100); waited += 100
        }
        assertTrue(screen(), "The General" in screen())
        // unmarked on its page: it leaves the list, and the emptied Movies filter falls back to all
        press("down", "ok")
        waitFor("Смотреть")
        moveTo("[]", "up")
        moveTo("[Смотреть]", "left")
        press("right", "ok", "back")
        waitFor("1 тайтл")
        // the focus it held stays in Favourites, on the first chip
        waitFor("> [Всё | 1]")
        val left = screen()
        assertFalse(left, "The General" in left)
        assertFalse(left, "[Movies | " in left)
        assertTrue(left, "[Всё | 1]" in left && "The Lighthouse Keepers" in left)
        assertFalse(server.userData("anna", server.itemId("The General")).isFavorite)
    }

    @Test
    fun keysTypedQuicklyAreSearchedOnceLowercasedAndAQueryClearedInTimeIsNotSearched() {
        signIn()
        tv.start()
        waitFor("Продолжить просмотр")
        tab("Поиск")
        waitFor("НЕДАВНО ДОБАВЛЕНО")
        // typed and wiped within the debounce: nothing goes to the server
        tv.key(KeyEvent.KEYCODE_L, source = InputDevice.SOURCE_KEYBOARD)
        tv.key(KeyEvent.KEYCODE_DEL, source = InputDevice.SOURCE_KEYBOARD)
        press("wait 1000")
        assertTrue(screen(), "НЕДАВНО ДОБАВЛЕНО" in screen())
        // a hardware keyboard's capitals, then the remote's digit key
        press("text LI")
        waitFor("НАЙДЕНО: 5")
        // one search of each video library and of the people
        val terms = server.requests.mapNotNull { Regex("searchTerm=([^&]*)").find(it)?.groupValues?.get(1) }
        assertEquals(listOf("li", "li", "li"), terms)
        tv.key(KeyEvent.KEYCODE_1)
        waitFor("Li1")
    }

    @Test
    fun historyKeepsEightTrimmedQueriesNewestFirstWithoutCaseRepeatsOrBlanks() = runBlocking {
        signIn()
        val history = get<SearchHistory>()
        for (query in listOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "  ", " Two ")) history.add(query)
        assertEquals(listOf("Two", "nine", "eight", "seven", "six", "five", "four", "three"), history.entries.first())
    }
}
