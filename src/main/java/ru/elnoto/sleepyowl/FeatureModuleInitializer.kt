/*
 * Adds Koin definitions to a module passed in by the caller, choosing a group by the byte id:
 * playback preferences, selector and session factory; one ExoPlayer or one VLC engine provider; or
 * the UI's shared singletons and view models. The engine groups bind their providers as
 * EngineProvider, and the playback group's selector collects them with getAll when it is first
 * resolved. So whichever engine modules are loaded by then decide its list, which is empty if none
 * are.
 */
package ru.elnoto.sleepyowl

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.core.EngineSelector
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.PlaybackSessionFactory
import ru.elnoto.sleepyowl.playback.exo.ExoEngineProvider
import ru.elnoto.sleepyowl.playback.vlc.VlcEngineProvider
import ru.elnoto.sleepyowl.ui.BrowseViewModel
import ru.elnoto.sleepyowl.ui.Library
import ru.elnoto.sleepyowl.ui.details.DetailsViewModel
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel
import ru.elnoto.sleepyowl.ui.home.HomeViewModel
import ru.elnoto.sleepyowl.ui.library.LibraryMemory
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.login.LoginViewModel
import ru.elnoto.sleepyowl.ui.menu.WatchMenuViewModel
import ru.elnoto.sleepyowl.ui.model.CardMapper
import ru.elnoto.sleepyowl.ui.person.PersonViewModel
import ru.elnoto.sleepyowl.ui.player.PlayerViewModel
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

/**
 * Fills the Koin modules that PlaybackModuleKt, ExoEngineModuleKt, VlcEngineModuleKt and UiModuleKt
 * publish; [id] picks the module: 8 playback, 9 ExoPlayer engine, 10 VLC engine, 11 UI.
 */
class FeatureModuleInitializer(private val id: Byte) : (Module) -> Unit {
    override fun invoke(module: Module) {
        // The when has no else branch, so an id outside 8 to 11 adds nothing and leaves the module
        // as it was.
        when (id.toInt()) {
            8 -> module.apply {
                singleOf(::PlaybackPreferences)
                // Every engine module binds its provider as EngineProvider; the selector ranks them.
                single { EngineSelector(ArrayList(getAll<EngineProvider>())) }
                singleOf(::PlaybackSessionFactory)
            }
            9 -> module.apply {
                // Named, so that each engine adds its own EngineProvider binding.
                single(named("exo")) { ExoEngineProvider(androidContext()) } bind EngineProvider::class
            }
            10 -> module.apply {
                // The "vlc" qualifier keeps this single apart from the "exo" one, so getAll
                // returns both providers when both modules are loaded.
                single(named("vlc")) { VlcEngineProvider(androidContext()) } bind EngineProvider::class
            }
            11 -> module.apply {
                // These three are single instances, shared by every definition that asks for them.
                singleOf(::CardMapper)
                singleOf(::LibraryMemory)
                singleOf(::Library)
                // viewModelOf gives each ViewModelStoreOwner its own instance, kept across
                // configuration changes, unlike the singles above.
                viewModelOf(::LoginViewModel)
                viewModelOf(::HomeViewModel)
                viewModelOf(::LibraryViewModel)
                viewModelOf(::DetailsViewModel)
                viewModelOf(::SeriesViewModel)
                viewModelOf(::PersonViewModel)
                viewModelOf(::SearchViewModel)
                viewModelOf(::FavoritesViewModel)
                viewModelOf(::SettingsViewModel)
                viewModelOf(::PlayerViewModel)
                viewModelOf(::WatchMenuViewModel)
                viewModelOf(::BrowseViewModel)
            }
        }
    }
}
