// Stand-in for the TV (the start): java -cp <test class path> stubs.tv.TvMainKt runs TvSession.session in
// Robolectric's sandbox with JUnitCore; screenshots where this machine has Robolectric's native graphics.
package stubs.tv

import org.junit.runner.JUnitCore
import org.junit.runner.Request
import java.io.File
import kotlin.system.exitProcess

fun main() {
    val cl = TvSession::class.java.classLoader
    setDefault("robolectric.offline", "true")
    setDefault("robolectric.usePreinstrumentedJars", "false")
    // android-all is a provided dependency, so it is on this class path: Robolectric takes it from its folder
    cl.getResource("android/app/Activity.class")?.toString()
        ?.takeIf { it.startsWith("jar:file:") }
        ?.let { File(java.net.URI(it.removePrefix("jar:").substringBefore("!/"))).parent }
        ?.let { setDefault("robolectric.dependency.dir", it) }
    // the native graphics runtime ships for some OS/arch pairs only
    val arch = when (val a = System.getProperty("os.arch").lowercase()) { "amd64" -> "x86_64"; "arm64" -> "aarch64"; else -> a }
    val native = cl.getResource("native/linux/$arch/librobolectric-nativeruntime.so") != null
    setDefault("robolectric.graphicsMode", if (native) "NATIVE" else "LEGACY")
    val result = JUnitCore().run(Request.method(TvSession::class.java, "session"))
    for (f in result.failures) System.err.println(f.trace)
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1) // Robolectric leaves non-daemon threads behind
}

private fun setDefault(key: String, value: String) {
    if (System.getProperty(key) == null) System.setProperty(key, value)
}
