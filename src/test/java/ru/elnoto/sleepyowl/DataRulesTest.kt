/*
 * Checks the data layer's rules for sign-in, Quick Connect, restoring and migrating sessions,
 * choosing between a LAN and a public address, and query parameters. It calls ServerLogin,
 * JellyfinSession, LibraryRepository and ServerRouting as Koin resolves them, against the `server`
 * fixture from TvTest. Most tests wait for the startup restore, act, then check both the app's
 * state and what the server recorded. A restart is modelled as a second JellyfinSession over the
 * same PreferenceStores, so only persisted state carries over.
 */
package ru.elnoto.sleepyowl

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.jellyfin.AndroidJellyfinPlatform
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.core.jellyfin.QuickConnectExpiredException
import ru.elnoto.sleepyowl.core.jellyfin.Server
import ru.elnoto.sleepyowl.core.jellyfin.ServerLogin
import ru.elnoto.sleepyowl.core.jellyfin.ServerRouting

/** The data layer's rules against the Jellyfin stand-in, through the app's classes as Koin wires them. */
class DataRulesTest : TvTest() {
    /**
     * A getter, not a stored value: each access resolves the session again through `get`.
     */
    private val session get() = get<JellyfinSession>()
    private val login get() = get<ServerLogin>()

    /**
     * Blocks until `restored` emits true, so checks on `session` and `accounts` cannot run before
     * the startup restore has finished.
     */
    private fun restored() = runBlocking { session.restored.first { it } }

    /**
     * Probes the base URL on every call, so each login or Quick Connect call gets a fresh Server;
     * `!!` fails the test if the probe returns null.
     */
    private fun standIn(): Server = runBlocking { login.probe(server.baseUrl)!! }

    /** The app started again on the same device: a new session over the same stores. */
    private fun nextStart(): JellyfinSession =
        JellyfinSession(get<AndroidJellyfinPlatform>(), get<PreferenceStores>(), get<OkHttpClient>(), ServerRouting())
            .also { runBlocking { it.restore() } }

    @Test
    fun aWrongPasswordIsRefusedWith401AndNothingIsSaved() {
        restored()
        // The refusal must surface as InvalidStatusException carrying 401, and neither a current
        // session nor a saved account may be left behind.
        val e = assertThrows(InvalidStatusException::class.java) {
            runBlocking { login.login(standIn(), "anna", "wrong") }
        }
        assertEquals(401, e.status)
        assertNull(session.session.value)
        assertTrue(session.accounts.value.isEmpty())
    }

    @Test
    fun aQuickConnectCodeWaitsForApprovalAndAnExpiredOneThrows() = runBlocking {
        restored()
        // The same secret is polled twice: before expiry it reads false (still pending); after
        // `expireQuickConnect` the expiry must throw QuickConnectExpiredException rather than
        // return false.
        val code = login.startQuickConnect(standIn())!!
        assertFalse(login.isQuickConnectApproved(standIn(), code.secret))
        server.expireQuickConnect()
        assertThrows(QuickConnectExpiredException::class.java) {
            runBlocking { login.isQuickConnectApproved(standIn(), code.secret) }
        }
        // Without this, the block's value would be the exception returned by assertThrows, and
        // JUnit needs a test method that returns nothing.
        Unit
    }

    @Test
    fun theNextStartRestoresTheCurrentOfTheSavedAccounts() {
        signIn("anna")
        signIn("boris", "")
        // boris signed in last, so he must be current; both accounts must be kept in sign-in
        // order.
        val next = nextStart()
        assertEquals("boris", next.session.value?.userName)
        assertEquals(listOf("anna", "boris"), next.accounts.value.map { it.userName })
        // The switch must be persisted: a further fresh session restores anna as current.
        runBlocking { next.switchTo(next.accounts.value.first().id) }
        assertEquals("anna", nextStart().session.value?.userName)
    }

    @Test
    fun withoutSavedAccountsNothingIsRestoredButAnOldSessionIsMigrated() = runBlocking {
        restored()
        assertNull(session.session.value)
        val store = get<PreferenceStores>().get("jellyfin_session")
        // Writes the older single-session keys straight into the "jellyfin_session" store,
        // bypassing the account list.
        store.edit {
            it[stringPreferencesKey("server_url")] = server.baseUrl
            it[stringPreferencesKey("access_token")] = server.signIn("anna")
            it[stringPreferencesKey("user_id")] = server.userId("anna").toString()
            it[stringPreferencesKey("user_name")] = "anna"
        }
        val next = nextStart()
        // `single()` fails unless the migration produced exactly one account; the migrated token
        // key must then be removed from the old store.
        val account = next.accounts.value.single()
        // the server's id is read from the server
        assertEquals(server.serverId, account.serverId)
        assertEquals(account.id, next.session.value?.accountId)
        assertNull(store.data.first()[stringPreferencesKey("access_token")])
    }

    @Test
    fun requestsGoToTheLanAddressAndFallBackToThePublicOneWhenItDoesNotAnswer() = runBlocking {
        restored()
        // the public address answers nothing: requests reach the server only by its LAN address
        login.login(standIn().copy(url = "http://127.0.0.1:1", localUrl = server.baseUrl), "anna", "owl")
        val repository = get<LibraryRepository>()
        repository.views()
        assertTrue(server.requests.any { "/UserViews" in it })
        // stream addresses on the public address move to the LAN one with the key; other hosts get no key
        val key = "ApiKey=" + session.requireSession().accessToken
        // A URL on the public host is rewritten to the LAN base and gets `&ApiKey=<token>` after
        // its existing query; a URL on any other host comes back unchanged, with no key.
        assertEquals("${server.baseUrl}/Videos/1/stream?static=true&$key", session.authorizedUrl("http://127.0.0.1:1/Videos/1/stream?static=true"))
        assertEquals("https://art.example.org/poster.jpg", session.authorizedUrl("https://art.example.org/poster.jpg"))
        // a LAN address that answers nothing: the request goes to the public address
        login.login(standIn(), "anna", "owl")
        // Both addresses work after this login; the routing is then forced onto a dead LAN
        // address, so `latest()` can only succeed through the public one, and the LAN address must
        // change.
        get<ServerRouting>().set("http://127.0.0.1:1", server.baseUrl)
        repository.latest()
        assertTrue(server.requests.any { "/Items/Latest" in it })
        assertNotEquals("http://127.0.0.1:1", get<ServerRouting>().localUrl)
    }

    @Test
    fun aQueryCarriesItsSortAndFiltersToTheServer() = runBlocking {
        signIn("anna")
        val repository = get<LibraryRepository>()
        val unplayed = ItemQuery(kinds = setOf(ItemKind.Movie), sort = ItemSort.Year, descending = true, unplayedOnly = true)
        // Year, descending, unplayed only: the movie list the app shows with these settings,
        // without Sherlock Jr.
        assertEquals(listOf("Metropolis", "The General", "Nosferatu"), repository.items(unplayed, 0, 20).items.map { it.name })
        val favourites = ItemQuery(kinds = setOf(ItemKind.Movie), sort = ItemSort.Rating, favoritesOnly = true)
        // Sorting by rating with only favourites leaves the one favourite movie.
        assertEquals(listOf("The General"), repository.items(favourites, 0, 20).items.map { it.name })
    }
}
