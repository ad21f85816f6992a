package ru.elnoto.sleepyowl

import androidx.compose.runtime.Composable
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.favorites.FavoritesScreen
import ru.elnoto.sleepyowl.ui.home.HomeScreen
import ru.elnoto.sleepyowl.ui.library.LibraryScreen
import ru.elnoto.sleepyowl.ui.search.SearchScreen
import ru.elnoto.sleepyowl.ui.settings.SettingsScreen
import ru.elnoto.sleepyowl.ui.shell.Tab

/** The content of a root tab inside the shell; every tab opens screens through [onOpen]. */
@Composable
fun RootHost(
    tab: Tab,
    onOpen: (Screen) -> Unit,
    onSignedOut: () -> Unit,
    onAccountSwitched: () -> Unit,
) {
    when (tab) {
        Tab.Search -> SearchScreen(onOpen)
        Tab.Home -> HomeScreen(onOpen)
        Tab.Library -> LibraryScreen(onOpen)
        Tab.Favorites -> FavoritesScreen(onOpen)
        // Only settings signs out and switches accounts.
        Tab.Settings -> SettingsScreen(onOpen, onSignedOut, onAccountSwitched)
    }
}
