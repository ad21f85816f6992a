package scratch

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import ru.elnoto.sleepyowl.core.jellyfin.ServerLogin
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import stubs.jellyfin.JellyfinStandIn

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun discover() {
        JellyfinStandIn().apply { verbose = true }.start().use { server ->
            val login = KoinJavaComponent.get<ServerLogin>(ServerLogin::class.java)
            val s = KoinJavaComponent.get<JellyfinSession>(JellyfinSession::class.java)
            runBlocking { s.restored.first { it } }
            val t = System.currentTimeMillis()
            val r = runCatching { runBlocking { login.discover() } }
            println("DISCOVER ${System.currentTimeMillis() - t} ms: $r heard=${server.discoveryHeard}")
        }
    }
}
