/*
 * Sets up the application process: onCreate starts the Koin graph from seven modules, then
 * restores the Jellyfin session and runs the launcher feed on a background coroutine. The same
 * class also serves as Coil's singleton image loader factory. It builds a loader whose memory
 * cache is a fraction of the per-app heap class, whose disk cache lives in an images folder under
 * the cache directory, and whose network fetches go through the OkHttp client taken from Koin.
 */
package ru.elnoto.sleepyowl

import android.app.ActivityManager
import android.content.Context
import android.app.Application
import android.content.pm.ApplicationInfo

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.allowRgb565
import coil3.request.transitionFactory
import coil3.transition.Transition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import okio.Path.Companion.toOkioPath

import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import ru.elnoto.sleepyowl.core.data.DataModuleKt.dataModule
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinModuleKt.jellyfinModule
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.core.PlaybackModuleKt.playbackModule
import ru.elnoto.sleepyowl.playback.exo.ExoEngineModuleKt.exoEngineModule
import ru.elnoto.sleepyowl.playback.vlc.VlcEngineModuleKt.vlcEngineModule
import ru.elnoto.sleepyowl.ui.UiModuleKt.uiModule

import timber.log.Timber

@Suppress("TooManyFunctions")
class SleepyOwlApp :
    Application(),
    SingletonImageLoader.Factory {
    private val httpClient: OkHttpClient by inject()
    private val launcherFeed: LauncherFeed by inject()
    private val session: JellyfinSession by inject()

    /**
     * Images may be decoded as RGB_565 and are shown without a crossfade or any other transition.
     */
    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader
            .Builder(context)
            .memoryCache {
                // The memory cache is sized as 15% of the heap class in MiB: with a class of 256,
                // 0.15 * 256 = 38.4 MiB, which is 40265318 bytes after truncation.
                MemoryCache
                    .Builder()
                    .maxSizeBytes(
                        (
                            memorySizePercent(
                                percent = MEMORY_CACHE_SIZE_RATIO,
                                context = context,
                            ) * MIB
                        ).toLong(),
                    ).build()
            }.diskCache {
                DiskCache
                    .Builder()
                    .directory(context.cacheDir.resolve("images").toOkioPath())
                    .maxSizeBytes(DISK_CACHE_SIZE)
                    .build()
            }.components {
                add(
                    OkHttpNetworkFetcherFactory(callFactory = { httpClient }),
                )
            }.allowRgb565(true)
            .transitionFactory(Transition.Factory.NONE)
            .build()

    @Suppress("TooGenericExceptionCaught")
    private fun memorySizePercent(
        percent: Double,
        context: Context,
    ): Double {
        // This fallback is used when the heap class cannot be read, including when the
        // ActivityManager lookup yields null and the !! throws.
        var memoryClass = 256
        try {
            val activityManager = context.getSystemService(ActivityManager::class.java)!!
            // Apps that request a large heap in their manifest are sized by the larger class.
            memoryClass = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
                activityManager.largeMemoryClass
            } else {
                activityManager.memoryClass
            }
        } catch (ex: Exception) {
            /**ignore*/
        }
        // The result is in MiB, not bytes; the caller multiplies it by MIB.
        return percent * memoryClass
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // Koin must start before anything reads the lazily injected fields. session and
        // launcherFeed are first read inside the coroutine below, and httpClient is read only when
        // an image is fetched.
        startKoin {
            // A duplicate definition in any module fails at startup instead of silently replacing
            // the earlier one.
            allowOverride(false)
            androidContext(this@SleepyOwlApp)
            modules(
                jellyfinModule,
                dataModule,
                playbackModule,
                uiModule,
                exoEngineModule,
                vlcEngineModule,
                appModule,
            )
        }
        // The scope is not kept, so this work is not cancelled along with anything. Because the
        // calls run in sequence, an exception from restore means run is never reached.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // The saved account is brought back first; the feed waits for it.
            session.restore()
            launcherFeed.run()
        }
    }

    private companion object {
        const val MEMORY_CACHE_SIZE_RATIO = 0.15
        const val MIB = 1024L * 1024L
        /**
         * This is 200 MiB, or 209715200 bytes.
         */
        const val DISK_CACHE_SIZE = 200L * MIB
    }
}
