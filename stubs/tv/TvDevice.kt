// Stand-in for the TV device itself (tests and the start): before the app is created in Robolectric's
// sandbox, the device gets its Android id and a network on which UDP can reach loopback only.
package stubs.tv

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class TvDevice : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        LoopbackOnlyUdp.install()
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    companion object {
        const val ANDROID_ID = "0a1b2c3d4e5f6071"
    }
}
