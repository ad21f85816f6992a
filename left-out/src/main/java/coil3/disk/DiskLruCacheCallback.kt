/*
 * Runs one of several small callbacks chosen by closureIndex, each casting the captured closure
 * and the argument p1 to the types its body expects. Values 0 to 11 pick a body, and any other
 * value falls into the last branch. The bodies cover cache error flags, DataStore shutdown,
 * removal of saved state and map entries, navigation checks, numbered transformation keys, Koin
 * setup, and drawing and layout updates. Most bodies return Unit, index 4 returns a Boolean and
 * index 7 returns a String. A closure or argument of the wrong type for the chosen index fails
 * with ClassCastException.
 */
package coil3.disk

import android.app.Application
import android.content.Context
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.lifecycle.viewmodel.ViewModelStoreProvider
import androidx.navigation3.runtime.NavEntry
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationEventState
import coil3.transform.Transformation
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.bind
import ru.elnoto.sleepyowl.SleepyOwlApp
import ru.elnoto.sleepyowl.appModule
import ru.elnoto.sleepyowl.core.data.dataModule
import ru.elnoto.sleepyowl.core.jellyfin.jellyfinModule
import ru.elnoto.sleepyowl.playback.core.playbackModule
import ru.elnoto.sleepyowl.playback.exo.exoEngineModule
import ru.elnoto.sleepyowl.playback.vlc.vlcEngineModule
import ru.elnoto.sleepyowl.ui.uiModule
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.FocusCardNode

// Shared holder for several single-argument lambdas; closureIndex selects the body.
public class DiskLruCacheCallback(
        @JvmField
        val closure: Any?,
        @JvmField
        val closureIndex: Byte
): Function1<Any?, Any?> {

    /**
     * The Byte index is widened to Int before matching, so negative bytes reach the final branch.
     */
    public override fun invoke(p1: Any?): Any? {
        return when (closureIndex.toInt()) {
            0 -> {
                val receiver = closure as DiskLruCache
                val it = p1 as IOException

                // Index 0 only sets the journal-error flag on the cache and does not read the
                // exception itself.
                receiver.hasJournalErrors = true

                Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val receiver = closure as DataStoreImpl<Any?>
                val it = p1 as Throwable?

                if (it != null) {
                    // A non-null throwable is wrapped in Final and offered to the in-memory cache,
                    // while a null one skips this step and goes straight to closing.
                    receiver.inMemoryCache.tryUpdate(Final(it))
                }

                // Checking isInitialized first means closing never reads the lazy delegate and so
                // never creates a connection only to close it.
                if (receiver.storageConnectionDelegate.isInitialized()) {
                    receiver.storageConnectionDelegate.value.close()
                }

                Unit
            }
            2 -> {
                val receiver = closure as ViewModelStoreProvider
                val it = p1

                val stateHolder = receiver.stateHolder
                // Index 2 uses p1 as the key into the holder's entries; an unknown key does
                // nothing.
                val entry = stateHolder.entries[it]

                if (entry != null) {
                    entry.isDisposable = true
                    // The entry is marked disposable in every case but removed now only when no
                    // references remain, for example refCount 0. With refCount 2 it stays until
                    // its count drops.
                    if (entry.refCount <= 0) {
                        stateHolder.remove(it)
                    }
                }

                Unit
            }
            3 -> {
                val receiver = closure as SaveableStateHolder
                val it = p1 as Any

                // Index 3 discards the saved state stored under p1.
                receiver.removeState(key = it)

                Unit
            }
            4 -> {
                val entry = closure as NavEntry<*>
                val it = p1 as NavEntry<*>

                // Index 4 compares content keys with ==, so two different entry objects with equal
                // keys match.
                it.contentKey == entry.contentKey
            }
            5 -> {
                val receiver = closure as SnapshotStateMap<Any?, Any?>
                val it = p1

                // Index 5 removes p1 from the snapshot map; a missing key leaves the map
                // unchanged.
                receiver.remove(key = it)

                Unit
            }
            6 -> {
                val receiver = closure as NavigationEventState<*>
                val it = p1 as NavigationEventTransitionState

                // Index 6 publishes the new transition state to the navigation event state.
                receiver.transitionState = it

                Unit
            }
            7 -> {
                // Index 7 builds a key from a post-incremented shared counter. Starting at 0, the
                // first transformation gives "0:" plus its cacheKey and the next gives "1:" plus
                // its own, so position in the sequence is part of the key.
                val receiver = closure as Ref.IntRef
                val it = p1 as Transformation

                (receiver.element++).toString() + ":" + it.cacheKey
            }
            8 -> {
                val context = closure as Context
                val receiver = p1 as Module

                // Registers the context as a singleton; an Application is also bound as Context.
                when {
                    // The Application check must come first, since every Application is also a
                    // Context and would otherwise only be registered as Context.
                    context is Application -> {
                        receiver.single<Application> { context } bind Context::class
                        Unit
                    }
                    else -> {
                        receiver.single<Context> { context }

                        Unit
                    }
                }

                Unit
            }
            9 -> {
                val context = closure as SleepyOwlApp
                val receiver = p1 as KoinApplication

                // The Android context is set before the modules are loaded, so definitions in
                // those modules that need the context can resolve it.
                receiver.androidContext(context)
                receiver.modules(
                    jellyfinModule,
                    dataModule,
                    playbackModule,
                    uiModule,
                    exoEngineModule,
                    vlcEngineModule,
                    appModule,
                )

                Unit
            }
            10 -> {
                val receiver = closure as LinearGradient
                val it = p1 as DrawScope

                // Index 10 fills the largest circle centered in the area. A 200 by 100 area gives
                // radius 50 centered at (100, 50).
                it.drawCircle(brush = receiver, radius = it.size.minDimension / 2f, center = it.center, alpha = 1.0f, style = Fill, colorFilter = null, blendMode = DrawScope.DefaultBlendMode)
            }
            11 -> {
                val node = closure as FocusCardNode
                val it = p1 as ReusableGraphicsLayerScope

                // Interpolates from 1 to the style's scale by the focus progress.
                val extra = node.progress.value * (node.style.scale - 1f) + 1f

                // With progress 0.5 and style scale 1.1 the factor is 0.5 × 0.1 + 1 = 1.05. Both
                // axes get it, so the card grows uniformly.
                it.scaleX = extra
                it.scaleY = extra

                Unit
            }
            else -> {
                // Any index above 11 or below 0 stores the layout coordinates as the scroll's
                // viewport.
                val receiver = closure as AnchoredScroll
                val it = p1 as LayoutCoordinates

                receiver.viewport = it

                Unit
            }
        }
    }
}
