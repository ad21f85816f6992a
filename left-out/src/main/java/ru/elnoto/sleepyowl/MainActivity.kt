package ru.elnoto.sleepyowl

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import org.koin.android.ext.android.inject
import java.util.UUID
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.shell.Shell
import ru.elnoto.sleepyowl.ui.shell.Tab

class MainActivity : ComponentActivity() {

    private val session: JellyfinSession by inject()
    private val libraryRepository: LibraryRepository by inject()
    private val libraryMemory: LibraryMemory by inject()

    // Libraries last loaded for the rail, keyed by the account they belong to.
    private var railLibraries = "" to emptyList<MediaLibrary>()

    /**
     * Conflated, so only the newest unconsumed intent is kept; an older one waiting to be
     * collected is replaced and trySend never waits.
     */
    val launches: Channel<Intent> = Channel<Intent>(Channel.CONFLATED)

    /**
     * The root destination for [tab] under the current account.
     */
    fun root(tab: Tab): Screen.Root =
        Screen.Root(tab, session.session.value?.accountId.orEmpty())

    @Composable
    fun Navigation(backStack: MutableList<Screen>) {
        // Pops one screen, or closes the activity when only the root is left.
        fun back() {
            // The root is never popped, so the stack is never left empty.
            if (backStack.size > 1) {
                backStack.removeAt(backStack.lastIndex)
            } else {
                finish()
            }
        }

        NavDisplay(
            backStack = backStack,
            onBack = { back() },
            entryDecorators = listOf(
                rememberSaveableStateHolderNavEntryDecorator<Screen>(),
                rememberViewModelStoreNavEntryDecorator<Screen>(),
            ),
            transitionSpec = {
                slideInHorizontally(initialOffsetX = { it }) + fadeIn() togetherWith
                        slideOutHorizontally(targetOffsetX = { -it / 4 }) + fadeOut()
            },
            popTransitionSpec = {
                slideInHorizontally(initialOffsetX = { -it / 4 }) + fadeIn() togetherWith
                        slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            },
            predictivePopTransitionSpec = { _ ->
                slideInHorizontally(initialOffsetX = { -it / 4 }) + fadeIn() togetherWith
                        slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            },
            entryProvider = { key ->
                when (key) {
                    is Screen.Root -> NavEntry(key) {
                        Root(
                            tab = key.tab,
                            onTab = { tab ->
                                backStack.clear()
                                backStack += root(tab)
                            },
                            onOpenLibrary = {
                                backStack.clear()
                                backStack += root(Tab.Library)
                            },
                            onOpen = { backStack += it },
                            onOpenSettings = { backStack += Screen.Settings },
                            onLogout = {
                                // Reset the stack to a fresh Home root.
                                backStack.clear()
                                backStack += root(Tab.Home)
                            },
                        )
                    }

                    is Screen.Detail -> NavEntry(key) {
                        ItemDetailScreen(
                            itemId = key.itemId,
                            onBack = { back() },
                            onPlay = { itemId, startMs ->
                                backStack += Screen.Player(itemId, startMs)
                            },
                        )
                    }

                    is Screen.Series -> NavEntry(key) {
                        SeriesDetailScreen(
                            seriesId = key.seriesId,
                            episodeId = key.episodeId,
                            onBack = { back() },
                            onPlay = { id, startMs ->
                                backStack += Screen.Player(id, startMs)
                            },
                        )
                    }

                    is Screen.Player -> NavEntry(key) {
                        PlayerScreen(
                            itemId = key.itemId,
                            startMs = key.startMs,
                            selection = key.selection,
                            onBack = { back() },
                        )
                    }

                    Screen.Settings -> NavEntry(key) {
                        SettingsScreen(
                            onBack = { back() },
                        )
                    }
                }
            },
        )
    }

    @Composable
    fun Root(
        tab: Tab,
        onTab: (Tab) -> Unit,
        onOpenLibrary: (MediaLibrary) -> Unit,
        onOpen: (Screen) -> Unit,
        onOpenSettings: () -> Unit,
        onLogout: () -> Unit,
    ) {
        val info by session.session.collectAsStateWithLifecycle()
        val account = info?.accountId.orEmpty()
        // The cached list is reused only for the same account, so one account's libraries never
        // show under another. With no account, both sides are empty and the list starts empty.
        val cached = railLibraries.takeIf { it.first == account }?.second.orEmpty()
        // Keyed on the account, so a sign-in change restarts the load. A failed load keeps the
        // cached value.
        val libraries by produceState(cached, account) {
            if (account.isNotEmpty()) runCatching { libraryRepository.libraries() }.onSuccess {
                value = it
                // Kept on the activity so returning to a root shows the last list at once, without
                // waiting for the reload.
                railLibraries = account to it
            }
        }
        Shell(
            tab = tab,
            userName = info?.userName.orEmpty(),
            userId = info?.userId?.toString().orEmpty(),
            libraries = libraries,
            onTab = onTab,
            onLibrary = onOpenLibrary,
            onSettings = { onOpen(Screen.Settings) },
        ) {
            RootHost(
                tab = tab,
                onOpen = onOpen,
                onOpenSettings = onOpenSettings,
                onLogout = onLogout,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SleepyOwlTheme {
                val backStack = remember { mutableStateListOf<Screen>(root(Tab.Home)) }
                // The key is constant, so the channel is collected once per composition;
                // consumeAsFlow allows only one collector.
                LaunchedEffect("launches") {
                    // Open the targets of intents delivered to the running activity.
                    launches.consumeAsFlow().collect {
                        val target = intentTarget(it)
                        if (target != null) {
                            // Rebuilt as Home root plus target, so Back from the target returns to
                            // Home and not to older history.
                            backStack.clear()
                            backStack += root(Tab.Home)
                            backStack += target
                        }
                    }
                }
                Navigation(backStack)
            }
        }
    }

    /**
     * The screens to open for a launch intent carrying item or series IDs, or null if it names
     * neither.
     */
    fun intentTarget(intent: Intent): List<Screen>? {
        val series = intent.getStringExtra("series")?.parseId()
        // Without an item, the series alone (with an optional episode) is the target; with neither
        // ID, the intent is ignored.
        val item = intent.getStringExtra("item")?.parseId() ?: return when (series) {
            null -> null
            // Only the series (and possibly an episode in it) is known.
            else -> listOf(Screen.Series(series, intent.getStringExtra("episode")?.parseId()))
        }
        val play = intent.getBooleanExtra("play", false)
        // The selection is built only if either extra is present. A missing or negative index
        // becomes null for that track, e.g. audio=2 with no sub gives StreamSelection(2, null).
        val selection = if (intent.hasExtra("audio") || intent.hasExtra(
                "sub"
            )
        ) {
            StreamSelection(
                intent.getIntExtra("audio", -1).takeIf { it >= 0 },
                intent.getIntExtra("sub", -1).takeIf { it >= 0 },
            )
        } else {
            null
        }
        // With a series ID, the item is opened as the episode inside the series screen.
        val where = if (series != null) Screen.Series(series, item) else Screen.Detail(item)
        val after = if (play) {
            listOf(Screen.Player(item, intent.getLongExtra("start", 0L), selection))
        } else {
            emptyList()
        }
        // The player goes above the detail screen, so Back from playback lands on the item's
        // details.
        return listOf(where) + after
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep getIntent() in step with the latest launch.
        setIntent(intent)
        // Buffered until the collector in onCreate reads it.
        launches.trySend(intent)
    }

    private companion object {
        /**
         * Any parse failure yields null rather than an exception.
         */
        private fun String.parseId(): UUID? = runCatching {
            // IDs may come without dashes; insert them in the 8-4-4-4-12 grouping.
            val grouped = if (contains('-')) this else replace(
                Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5"
            )
            UUID.fromString(grouped)
        }.getOrNull()

    }
}
