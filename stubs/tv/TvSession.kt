// Stand-in for the TV (the start): the Robolectric-run method whose body is the remote's stdin loop, with
// the Jellyfin stand-in beside it. Not a test: Surefire's name patterns don't pick this class up.
package stubs.tv

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.jellyfin.JellyfinStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvSession {
    @Test
    fun session() {
        JellyfinStandIn().start().use { server ->
            println("[tv] Jellyfin stand-in \"${server.serverName}\" at ${server.baseUrl}; users: " +
                server.library.users.joinToString { "${it.name}/${it.password.ifEmpty { "(no password)" }}" })
            Tv(System.out, server).run(System.`in`.bufferedReader())
        }
    }
}
