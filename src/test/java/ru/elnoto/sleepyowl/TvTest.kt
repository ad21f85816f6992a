package ru.elnoto.sleepyowl

import android.view.View
import android.view.ViewGroup
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.core.jellyfin.AccountStore
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.core.jellyfin.ServerLogin
import stubs.jellyfin.JellyfinStandIn
import stubs.tv.Tv
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** The app on the TV stand-in beside the Jellyfin stand-in; each test drives it with remote keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class TvTest {
    lateinit var server: JellyfinStandIn
    private val printed = ByteArrayOutputStream()
    val tv: Tv by lazy { Tv(PrintStream(printed, true), server) }

    @Before
    fun startServer() {
        server = JellyfinStandIn().start()
    }

    @After
    fun stop() {
        tv.finish()
        server.close()
        stopKoin()
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get(T::class)

    /** Signs in through the app's own sign-in, as the login screen does, before the TV starts. */
    fun signIn(user: String = "anna", password: String = "owl") = runBlocking {
        get<JellyfinSession>().restored.first { it }
        val login = get<ServerLogin>()
        login.login(login.probe(server.baseUrl)!!, user, password)
    }

    /**
     * Saves an account as an earlier run of the app would have, before the app starts; the test
     * class needs @LazyApplication(LazyLoad.ON) so that the app is created after this.
     */
    fun savedAccount(user: String = "anna") = runBlocking {
        val deviceId = "saved-device"
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("ru.elnoto.sleepyowl-dataDir").toFile()
        val job = Job()
        val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
            File(dataDir, "files/datastore/jellyfin_session.preferences_pb")
        }
        val account = Account(
            server.serverId, server.serverName, server.baseUrl, server.userId(user), user,
            server.signIn(user, deviceId), null, System.currentTimeMillis(),
        )
        AccountStore(store).apply {
            setDeviceId(deviceId)
            update(account.id) { listOf(account) }
        }
        job.cancelAndJoin()
    }

    /** Remote commands, one after another (see Tv.command). */
    fun press(vararg commands: String) = commands.forEach { tv.command(it) }

    fun screen(): String = tv.screenText()

    /** Lets time pass until the screen shows [text]; fails after [ms]. */
    fun waitFor(text: String, ms: Long = 15_000) = waitUntil("\"$text\"", ms) { text in screen() }

    /** Lets time pass, [step] ms at a time, until [done] holds; fails with the screen after [ms]. */
    fun waitUntil(what: String, ms: Long = 15_000, step: Long = 100, done: () -> Boolean) {
        var waited = 0L
        while (!done()) {
            assertTrue("no $what after $ms ms on:\n${screen()}", waited < ms)
            tv.advance(step); waited += step
        }
    }

    /** The focused element's line on the screen, or "" while nothing holds the focus. */
    fun focused(): String = screen().lines().firstOrNull { it.startsWith("> ") }.orEmpty()

    /** [v] and every view below it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
