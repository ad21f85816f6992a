// Stand-in for the TV and its remote (the start, and the tests' driver): runs the app in Robolectric as
// the manifest declares it, reads remote keys from a reader, and prints the screen's visible text after each.
package stubs.tv

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.jellyfin.JellyfinStandIn
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

class Tv(private val out: PrintStream, val server: JellyfinStandIn) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val nativeGraphics =
        ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE
    private val shotDir = File(System.getProperty("tv.shots", "target/tv-shots"))
    private var shots = 0
    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Turns the TV on: the launcher is installed, then the app's launcher activity starts (with [extras]). */
    fun start(extras: Map<String, Any> = emptyMap()) {
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        }
        // the display's vsync comes every 16 ms of the clock, not at once whenever a frame is asked
        // for: an endless animation would otherwise never let time pass
        ShadowChoreographer.reset() // a vsync time left from an earlier run of the clock
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(FRAME)
        composeOnThisDisplay()
        // a TV starts out of touch mode: Compose clickables are focusable only in key mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // the native graphics' class references are made on this thread, before an image loader's thread needs them
        if (nativeGraphics) Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        LauncherShell.out = out
        LauncherShell.install(app)
        launch(launchIntent(extras))
        settle()
    }

    /**
     * Compose keeps the main thread's Choreographer from the first run in this JVM; a later run gets
     * a new display with its own, so Compose's frames are moved to it. A dispatch that the last run
     * scheduled went with that run's queue (a late network answer resuming a cancelled coroutine):
     * it is scheduled anew, or Compose's main dispatcher would wait for it for ever.
     */
    private fun composeOnThisDisplay() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        if (dispatcher.choreographer !== choreographer) {
            for (owner in listOf<Any>(dispatcher, dispatcher.frameClock)) {
                owner.javaClass.getDeclaredField("choreographer").apply { isAccessible = true }.set(owner, choreographer)
            }
        }
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) field(flag).setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    fun run(input: BufferedReader) {
        start()
        screen()
        while (true) {
            out.print("tv> "); out.flush()
            val line = input.readLine() ?: break
            val cmd = line.trim()
            if (cmd.isEmpty() || cmd.startsWith("#")) continue
            try {
                if (!command(cmd)) break
            } catch (t: Throwable) {
                out.println("[tv] error: $t"); t.printStackTrace(out)
            }
        }
        finish()
        out.println("[tv] off")
    }

    /** Turns the TV off: the activities end, and what they left on the main thread runs out. */
    fun finish() {
        // finished, not only destroyed: the screens' view models end with them
        runCatching { while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).apply { get().finish() }.pause().stop().destroy() }
        // Compose's main dispatcher outlives a run in this JVM: a task of it dropped with the run's
        // queue would stall it for the next run.
        repeat(10) { looper.idleFor(FRAME) }
    }

    /** One command; false ends the session. After each the screen's text is printed. */
    fun command(cmd: String): Boolean {
        val word = cmd.substringBefore(' ').lowercase()
        val rest = cmd.substringAfter(' ', "").trim()
        val times = rest.toIntOrNull() ?: 1
        when (word) {
            "quit", "exit" -> return false
            "up" -> key(KeyEvent.KEYCODE_DPAD_UP, times)
            "down" -> key(KeyEvent.KEYCODE_DPAD_DOWN, times)
            "left" -> key(KeyEvent.KEYCODE_DPAD_LEFT, times)
            "right" -> key(KeyEvent.KEYCODE_DPAD_RIGHT, times)
            "ok" -> key(KeyEvent.KEYCODE_DPAD_CENTER, times)
            "menu" -> key(KeyEvent.KEYCODE_MENU, times)
            "play" -> key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, times)
            "del" -> key(KeyEvent.KEYCODE_DEL, times, InputDevice.SOURCE_KEYBOARD)
            "back" -> back()
            "text" -> typeText(rest)
            "intent" -> newIntent(parseExtras(rest))
            "launch" -> start(parseExtras(rest))
            "wait" -> advance(rest.toLongOrNull() ?: 1000)
            "approve" -> out.println("[tv] server: " + if (server.approveQuickConnect(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null })) "approved" else "no such code")
            "shot" -> { settle(); shot(); return true }
            "tree" -> { composeRoots().forEach { dumpTree(it.semanticsOwner.unmergedRootSemanticsNode, 0) }; return true }
            else -> { out.println("[tv] commands: up|down|left|right|ok|back|menu|play|del [n], text STRING, intent k=v k:b=true k:l=1 k:i=1, launch k=v (the TV on, launched with extras), wait MS, approve CODE [user], shot, quit"); return true }
        }
        settle()
        screen()
        return true
    }

    // ---- activities -------------------------------------------------------------------------
    private fun launchIntent(extras: Map<String, Any>): Intent {
        val pm = app.packageManager
        val i = pm.getLeanbackLaunchIntentForPackage(app.packageName) ?: error("no LEANBACK_LAUNCHER activity")
        return applyExtras(Intent(i), extras)
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className, true, app.classLoader) as Class<out Activity>
        stack.lastOrNull()?.windowFocusChanged(false)?.pause()
        // window focus is separate from resume: without it key events are dropped
        val c = Robolectric.buildActivity(cls, intent).setup()
        looper.idleFor(FRAME) // the first traversal, at the next vsync, attaches the window
        c.windowFocusChanged(true)
        stack.lastOrNull()?.stop()
        stack += c
        out.println("[tv] started ${cls.simpleName}")
    }

    private fun newIntent(extras: Map<String, Any>) {
        val c = stack.lastOrNull() ?: return launch(launchIntent(extras))
        val i = applyExtras(Intent(launchIntent(emptyMap())).setComponent(ComponentName(app, c.get().javaClass)), extras)
        c.newIntent(i)
    }

    /** Activities the app finished leave the stack. */
    private fun syncActivities() {
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val gone = stack.removeAt(stack.size - 1)
            gone.pause().stop().destroy()
            out.println("[tv] finished ${gone.get().javaClass.simpleName}")
        }
    }

    // ---- time -------------------------------------------------------------------------------
    /** One frame: every looper (main, players') moves 16 ms; real threads (network) get [realMs]. */
    private fun frame(realMs: Long = 1) {
        looper.idleFor(FRAME)
        for (other in ShadowLooper.getAllLoopers()) if (other != Looper.getMainLooper()) shadowOf(other).idleFor(FRAME)
        // Nothing draws the windows here, and Compose lays out new content when drawn: lay out each
        // frame, as the screen would, so that focus moves and the text read below are current.
        composeRoots().forEach { it.measureAndLayoutForTest() }
        Thread.sleep(realMs)
    }

    private fun composeRoots(): List<ViewRootForTest> = buildList {
        fun find(v: View) {
            if (v is ViewRootForTest) add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        windowRoots().forEach { find(it) }
    }

    /** Lets [ms] pass, on the device's clock and in real time both. */
    fun advance(ms: Long) {
        repeat((ms / FRAME.toMillis()).toInt().coerceAtLeast(1)) { frame(FRAME.toMillis()); syncActivities() }
    }

    /** Frames until the screen's text has stayed the same for a while (or maxMs). */
    fun settle(minMs: Long = 200, maxMs: Long = 8000) {
        var last = ""; var same = 0; var t = 0L
        while (t < maxMs) {
            frame(); t += FRAME.toMillis()
            syncActivities()
            if (t < minMs) continue
            val now = screenLines().joinToString("\n")
            if (now == last) { if (++same >= 12) return } else { same = 0; last = now }
        }
    }

    // ---- keys -------------------------------------------------------------------------------
    fun key(code: Int, times: Int = 1, source: Int = InputDevice.SOURCE_DPAD) {
        repeat(times) {
            val now = SystemClock.uptimeMillis()
            deliver(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, source))
            frame()
            deliver(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, source))
            frame()
        }
    }

    private fun deliver(ev: KeyEvent): Boolean = focusedRoot()?.dispatchKeyEvent(ev) ?: false

    private fun back() {
        val before = top
        // The views take Back first, as the system sends it (the player handles it itself); only
        // a Back they leave reaches the activity's back dispatcher, which Robolectric's key path misses.
        val root = focusedRoot()
        var taken = false
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val ev = KeyEvent(now, SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_DPAD)
            taken = (if (before != null && root === before.window.decorView) before.window.superDispatchKeyEvent(ev) else root?.dispatchKeyEvent(ev) == true) || taken
            frame()
        }
        if (!taken && top === before && before?.isFinishing == false) {
            (before as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /** Typing on a hardware keyboard: the key events of these characters. */
    private fun typeText(s: String) {
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray()) ?: return
        for (e in events) {
            deliver(KeyEvent(e.downTime, e.eventTime, e.action, e.keyCode, e.repeatCount, e.metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD))
            if (e.action == KeyEvent.ACTION_UP) frame()
        }
    }

    // ---- the screen -------------------------------------------------------------------------
    private fun windowRoots(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        val all = g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it.isAttachedToWindow }
        val token = top?.window?.decorView?.applicationWindowToken ?: return all
        return all.filter { it.applicationWindowToken == token }.ifEmpty { all }
    }

    private fun focusedRoot(): View? = windowRoots().let { r -> r.lastOrNull { it.hasWindowFocus() } ?: r.lastOrNull() }

    /** The visible text, one node a line; "> " marks the focused one and [..] what can be clicked. */
    fun screenLines(): List<String> = buildList { windowRoots().forEach { walk(it, this) } }

    fun screenText(): String = screenLines().joinToString("\n")

    private fun walk(v: View, lines: MutableList<String>) {
        if (!v.isShown) return
        if (v is ViewRootForTest) semantics(v.semanticsOwner.rootSemanticsNode, v, lines)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), lines)
    }

    private fun semantics(node: SemanticsNode, root: ViewRootForTest, lines: MutableList<String>) {
        val c = node.config
        val b = node.boundsInWindow
        val w = root.view.rootView.width; val h = root.view.rootView.height
        val onScreen = b.width > 0 && b.height > 0 && b.right > 0 && b.bottom > 0 && b.left < w && b.top < h
        val edit = c.getOrNull(SemanticsProperties.EditableText)
        val texts = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).filter { it.isNotBlank() }
        val focused = c.getOrNull(SemanticsProperties.Focused) == true
        if (onScreen && (edit != null || texts.isNotEmpty() || focused)) {
            val label = if (edit != null) "<edit \"${edit.text}\">" else texts.joinToString(" | ")
            val clickable = c.contains(SemanticsActions.OnClick) && edit == null
            lines += (if (focused) "> " else "  ") + (if (clickable) "[$label]" else label)
        }
        node.children.forEach { semantics(it, root, lines) }
    }

    private fun dumpTree(n: SemanticsNode, d: Int) {
        out.println("  ".repeat(d) + "#${n.id} ${n.boundsInWindow} " + n.config.joinToString(", ") { "${it.key.name}=${it.value}" })
        n.children.forEach { dumpTree(it, d + 1) }
    }

    private fun screen() {
        out.println("----- ${top?.javaClass?.simpleName ?: "(no activity)"} -----")
        screenLines().forEach(out::println)
        out.println("-----")
    }

    /** A screenshot, where the machine's graphics allow it (Robolectric's NATIVE graphics). */
    private fun shot() {
        if (!nativeGraphics) { out.println("[tv] no screenshot: LEGACY graphics on this machine"); return }
        val roots = windowRoots()
        val base = roots.firstOrNull() ?: return
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (r in roots) {
            val loc = IntArray(2); r.getLocationOnScreen(loc)
            canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); r.draw(canvas); canvas.restore()
        }
        shotDir.mkdirs()
        val f = File(shotDir, "shot-%03d.png".format(++shots))
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("[tv] screenshot ${f.absolutePath}")
    }

    // ---- intents ----------------------------------------------------------------------------
    /** key=value (string), key:i=1, key:l=1, key:b=true */
    private fun parseExtras(s: String): Map<String, Any> =
        Regex("""(\S+?)=("[^"]*"|\S*)""").findAll(s).associate { m ->
            val (k, raw) = m.destructured
            val v = raw.removeSurrounding("\"")
            when {
                k.endsWith(":i") -> k.dropLast(2) to v.toInt()
                k.endsWith(":l") -> k.dropLast(2) to v.toLong()
                k.endsWith(":b") -> k.dropLast(2) to v.toBoolean()
                else -> k to v
            }
        }

    private fun applyExtras(i: Intent, extras: Map<String, Any>): Intent {
        for ((k, v) in extras) when (v) {
            is Int -> i.putExtra(k, v)
            is Long -> i.putExtra(k, v)
            is Boolean -> i.putExtra(k, v)
            else -> i.putExtra(k, v.toString())
        }
        return i
    }

    companion object {
        private val FRAME: Duration = Duration.ofMillis(16)
    }
}
