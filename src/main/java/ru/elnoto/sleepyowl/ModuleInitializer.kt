package ru.elnoto.sleepyowl

import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import ru.elnoto.sleepyowl.core.data.HomeRepository
import ru.elnoto.sleepyowl.core.data.ImageUrls
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SearchHistory
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.UserSettingsRepository
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.core.jellyfin.ServerLogin
import ru.elnoto.sleepyowl.core.jellyfin.ServerRouting

/** Fills the Koin modules that DataModuleKt and JellyfinModuleKt publish; [id] 4 is data, 7 Jellyfin. */
class ModuleInitializer(private val id: Byte) : (Module) -> Unit {
    override fun invoke(module: Module) {
        when (id.toInt()) {
            4 -> module.apply {
                singleOf(::SessionCache)
                singleOf(::LibraryRepository)
                singleOf(::WatchRepository)
                singleOf(::HomeRepository)
                singleOf(::ImageUrls)
                singleOf(::UserSettingsRepository)
                singleOf(::SearchHistory)
            }
            7 -> module.apply {
                singleOf(::ServerRouting)
                // One client for the SDK, images and the VLC proxy; requests pass through the
                // LAN routing.
                single { OkHttpClient.Builder().addInterceptor(get<ServerRouting>()).build() }
                singleOf(::JellyfinSession)
                singleOf(::ServerLogin)
            }
        }
    }
}
