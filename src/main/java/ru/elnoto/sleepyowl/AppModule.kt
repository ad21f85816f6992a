package ru.elnoto.sleepyowl

import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.*
import org.koin.dsl.module
import ru.elnoto.sleepyowl.core.common.AppDirs
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import ru.elnoto.sleepyowl.core.jellyfin.AndroidJellyfinPlatform
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe

/**
 * App-level Koin module of the SleepyOwl client.
 *
 * App directories, preference stores, the Android platform bindings and the
 * launcher feed.
 */
public val appModule: Module = module {
    // Core / app-scoped services
    single { AppDirs(File(androidContext().filesDir, "datastore"), androidContext().filesDir) }
    // singleOf resolves constructor arguments from the graph; each must be bound in a loaded
    // module.
    singleOf(::PreferenceStores)

    // Android platform bindings
    single { AndroidJellyfinPlatform(androidContext()) }
    single { AndroidCapabilitiesProbe(androidContext()) }
    single { AndroidUiPlatform(androidContext()) }
    // Same for LauncherFeed; created once, on first request.
    singleOf(::LauncherFeed)
}
