/*
 * Returns one of many fixed defaults on invoke, with the `$r8$classId` byte given at construction
 * picking the branch. Some branches construct fresh objects (layout nodes, scroll, grid and
 * saveable state), some return constants such as Unit, true, false or null, and several end in an
 * error. Only the id is kept, so constructor branches return a new instance per call; ids outside
 * 0 to 28 return null.
 */
package androidx.compose.ui.node

import android.os.Looper
import android.view.Choreographer
import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.retain.ForgetfulRetainedValuesStore
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.createLocalSoundEffectDefault
import androidx.compose.ui.platform.noLocalProvidedFor
import androidx.tracing.Trace
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class `LayoutNode$$ExternalSyntheticLambda1`(@JvmField val `$r8$classId`: Byte) : () -> Any? {
    override fun invoke(): Any? =
        when (`$r8$classId`.toInt()) {
            0 -> { LayoutNode() }
            1 -> { Unit }
            2 -> { OverscrollConfiguration() }
            3 -> { ScrollState(initial = 0) }
            4 -> { true }
            5 -> { LazyGridState(firstVisibleItemIndex = 0, firstVisibleItemScrollOffset = 0) }
            6 -> { null }
            7 -> { null }
            // Ids 8 and 9 yield no value; each ends by raising an error with the given message.
            8 -> { composeRuntimeError("Unexpected call to default provider") }
            9 -> {
                throw IllegalStateException(
                    "CompositionLocal LocalHostDefaultProvider not present"
                )
            }
            10 -> { ForgetfulRetainedValuesStore }
            11 -> { SaveableStateHolderImpl(mutableMapOf()) }
            12 -> { null }
            13 -> { null }
            14 -> { false }
            // The scope is cancelled before it is returned, so any coroutine launched in it starts
            // out cancelled.
            15 ->
                (CoroutineScope(EmptyCoroutineContext)).also { scope ->
                    scope.cancel(null)
                }
            16 -> { null }
            17 -> { LayoutNode(isVirtual = true) }
            // Ids 18 to 22, 26 and 27 report the named local as not provided rather than supply a
            // value.
            18 -> { noLocalProvidedFor("LocalConfiguration") }
            19 -> { noLocalProvidedFor("LocalContext") }
            20 -> { noLocalProvidedFor("LocalImageVectorCache") }
            21 -> { noLocalProvidedFor("LocalResourceIdCache") }
            22 -> { noLocalProvidedFor("LocalView") }
            23 ->
                run {
                    // The main thread's Choreographer has to be fetched on the main thread.
                    val choreographer: Choreographer =
                        if (Looper.myLooper() === Looper.getMainLooper()) {
                            Choreographer.getInstance()
                        } else {
                            // Off the main thread, runBlocking holds the calling thread until the
                            // main dispatcher has fetched the instance there.
                            runBlocking(Dispatchers.Main) { Choreographer.getInstance() }
                        }
                    // Adding the dispatcher's frameClock yields one coroutine context holding
                    // both, so code run in it gets the clock along with the dispatcher.
                    AndroidUiDispatcher(
                            choreographer = choreographer,
                            handler = Trace.createAsync(Looper.getMainLooper()),
                        )
                        .let { it + it.frameClock }
                }
            24 -> { null }
            25 -> { null }
            26 -> { noLocalProvidedFor("LocalViewConfiguration") }
            27 -> { noLocalProvidedFor("LocalWindowInfo") }
            28 -> { createLocalSoundEffectDefault() }
            else -> null
        }
}
