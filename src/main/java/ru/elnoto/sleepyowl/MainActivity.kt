/*
 * Hosts the app's whole Compose navigation as one mutable back stack of Screen keys that every
 * screen callback edits directly. At start nothing is composed until the session reports its saved
 * accounts are restored; then the stack is seeded with Home or sign-in. Launch intents, both the
 * first one and later ones, pass through a conflated channel. Each intent is turned into a list of
 * screens by intentTarget and pushed on top of a fresh Home root. Root feeds the shell rail with
 * the account's libraries, reusing the last loaded list held in railLibraries while a new load
 * runs.
 */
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import org.koin.android.ext.android.inject
import java.util.UUID
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.toSummary
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.ui.ItemsScreen
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.TourScreen
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.details.DetailsScreen
import ru.elnoto.sleepyowl.ui.library.LibraryMemory
import ru.elnoto.sleepyowl.ui.login.LoginScreen
import ru.elnoto.sleepyowl.ui.menu.WatchMenuHost
import ru.elnoto.sleepyowl.ui.model.CardMapper
import ru.elnoto.sleepyowl.ui.person.PersonScreen
import ru.elnoto.sleepyowl.ui.player.PlayerScreen
import ru.elnoto.sleepyowl.ui.series.SeriesScreen
import ru.elnoto.sleepyowl.ui.settings.LicenseScreen
import ru.elnoto.sleepyowl.ui.settings.SettingsScreen
import ru.elnoto.sleepyowl.ui.shell.RailLibrary
import ru.elnoto.sleepyowl.ui.shell.Shell
import ru.elnoto.sleepyowl.ui.shell.Tab

class MainActivity : ComponentActivity() {

    /**
     * Koin's inject() delegate resolves lazily on first access; session supplies both the current
     * account state and the restored flag that gates startup.
     */
    private val session: JellyfinSession by inject()
    private val libraryRepository: LibraryRepository by inject()
    /**
     * Its libraries map is keyed by account ID, so each account reopens its own last chosen
     * library.
     */
    private val libraryMemory: LibraryMemory by inject()

    // Libraries last loaded for the rail, keyed by the account they belong to.
    private var railLibraries = "" to emptyList<RailLibrary>()

    /**
     * Conflated, so only the newest undelivered intent is kept: intents arriving before collection
     * starts (it starts only once ready) replace each other, and trySend never suspends.
     */
    val launches: Channel<Intent> = Channel<Intent>(Channel.CONFLATED)

    /**
     * The root destination for [tab] under the current account.
     */
    fun root(tab: Tab): Screen.Root =
        Screen.Root(tab, session.session.value?.accountId.orEmpty())

    /**
     * backStack is the single source of truth: NavDisplay shows its last entry, and every callback
     * below navigates by mutating it.
     */
    @Composable
    fun Navigation(backStack: MutableList<Screen>) {
        // Pops one screen, or closes the activity when only the root is left.
        fun back() {
            // The stack is never emptied by back, since NavDisplay would then have no entry to
            // show.
            if (backStack.size > 1) {
                backStack.removeAt(backStack.lastIndex)
            } else {
                finish()
            }
        }

        // The saveable-state decorator keeps each entry's saved UI state while it sits under
        // others; the view-model decorator scopes view models to an entry so they go away when it
        // is popped. Forward moves slide the new page in from the full width while the old drifts
        // a quarter left; pops and predictive back reverse this.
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
                    // Clearing first means back from Home closes the app instead of returning to
                    // sign-in.
                    Screen.Login -> NavEntry(key) {
                        LoginScreen(
                            onConnected = {
                                backStack.clear()
                                backStack += root(Tab.Home)
                            },
                        )
                    }

                    is Screen.Root -> NavEntry(key) {
                        // Tab changes replace the whole stack with the new root, so no history
                        // carries across tabs; a library root's key includes the library ID,
                        // making each library a distinct entry.
                        Root(
                            tab = key.tab,
                            onTab = { tab ->
                                backStack.clear()
                                backStack += root(tab)
                            },
                            onOpenLibrary = { library ->
                                // The chosen library is remembered per account, then its root opens.
                                val account = session.session.value?.accountId.orEmpty()
                                libraryMemory.libraries[account] = library.id
                                backStack.clear()
                                backStack += Screen.Root(Tab.Library, account, library.id)
                            },
                            onOpen = { backStack += it },
                            onOpenSettings = { backStack += Screen.Settings },
                            onLogout = {
                                // Signed out: the stack holds only the sign-in screen.
                                backStack.clear()
                                backStack += Screen.Login
                            },
                        )
                    }

                    is Screen.Items -> NavEntry(key) {
                        ItemsScreen(
                            screen = key,
                            // An item opens where its card elsewhere would open it.
                            onOpen = { backStack += CardMapper.target(it.toSummary()) },
                        )
                    }

                    is Screen.Detail -> NavEntry(key) {
                        DetailsScreen(
                            detail = key,
                            onNavigate = { backStack += it },
                        )
                    }

                    is Screen.Series -> NavEntry(key) {
                        SeriesScreen(
                            series = key,
                            onOpen = { backStack += it },
                        )
                    }

                    is Screen.Person -> NavEntry(key) {
                        PersonScreen(
                            person = key,
                            onNavigate = { backStack += it },
                        )
                    }

                    is Screen.Player -> NavEntry(key) {
                        // The player is replaced by the page it opens, unless that page is
                        // already the entry below it.
                        fun replaceWith(page: Screen) {
                            // Assumes the player is on top. E.g. [Root, Detail(A), Player(A)] with
                            // onBack(A) pops the player, finds Detail(A) equal below, and pushes
                            // nothing; from [Root, Series(S, A), Player(A)] it yields [Root,
                            // Series(S, A), Detail(A)].
                            backStack.removeAt(backStack.lastIndex)
                            if (backStack.lastOrNull() != page) backStack += page
                        }
                        PlayerScreen(
                            screen = key,
                            onClose = { back() },
                            onBack = { replaceWith(Screen.Detail(it)) },
                            onNext = { series, episode -> replaceWith(Screen.Series(series, episode)) },
                        )
                    }

                    is Screen.License -> NavEntry(key) {
                        LicenseScreen(screen = key)
                    }

                    is Screen.Tour -> NavEntry(key) {
                        TourScreen(startIndex = key.startIndex, onBack = { back() })
                    }

                    // Both sign-out and account switch drop all history, so no page from the
                    // previous account stays reachable.
                    Screen.Settings -> NavEntry(key) {
                        SettingsScreen(
                            onNavigate = { backStack += it },
                            onSignedOut = {
                                backStack.clear()
                                backStack += Screen.Login
                            },
                            onAccountSwitched = {
                                backStack.clear()
                                backStack += root(Tab.Home)
                            },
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
        onOpenLibrary: (RailLibrary) -> Unit,
        onOpen: (Screen) -> Unit,
        onOpenSettings: () -> Unit,
        onLogout: () -> Unit,
    ) {
        // Collection pauses while the lifecycle is below STARTED, so the shell then keeps its last
        // values.
        val info by session.session.collectAsStateWithLifecycle()
        val account = info?.accountId.orEmpty()
        // The cached list is used only for the same account: after switching from account a to b
        // it still belongs to a, so the rail starts empty until b's load returns.
        val cached = railLibraries.takeIf { it.first == account }?.second.orEmpty()
        // Keyed on account, so a switch restarts the load; with no account nothing is loaded. A
        // failed load is swallowed and the rail keeps the cached list.
        val libraries by produceState(cached, account) {
            if (account.isNotEmpty()) runCatching { libraryRepository.libraries() }.onSuccess {
                value = it
                // Stored so the next Root entry, created by every tab or library change, shows
                // this list at once.
                railLibraries = account to it
            }
        }
        Shell(
            tab = tab,
            name = info?.userName.orEmpty(),
            avatar = info?.userId?.toString().orEmpty(),
            libraries = libraries,
            onTabSelected = onTab,
            onLibrarySelected = onOpenLibrary,
            onProfileClick = onOpenSettings,
        ) {
            RootHost(
                tab = tab,
                onOpen = onOpen,
                onSignedOut = onLogout,
                // After a switch the stack restarts at Home, under the new account.
                onAccountSwitched = { onTab(Tab.Home) },
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first intent is sent after setContent returns; the channel holds it until the
        // collector below starts.
        setContent {
            SleepyOwlTheme {
                // Plain remember, not saveable: a recreated activity rebuilds the stack from Home
                // or sign-in, and since savedInstanceState is then non-null the start intent is
                // not resent.
                val backStack = remember { mutableStateListOf<Screen>() }
                var ready by remember { mutableStateOf(false) }
                // Nothing is shown until the saved accounts are read at the app's start: then the
                // stack starts at Home for a restored account, or at sign-in without one.
                LaunchedEffect(Unit) {
                    // Suspends until the restored flow emits true.
                    session.restored.first { it }
                    backStack += if (session.session.value != null) root(Tab.Home) else Screen.Login
                    ready = true
                }
                // Returning early keeps Navigation from composing an empty stack and delays intent
                // collection until the stack is seeded.
                if (!ready) return@SleepyOwlTheme
                // The constant key starts this once; consumeAsFlow may be collected only a single
                // time, and a second collection would throw.
                LaunchedEffect("launches") {
                    // Open the targets of intents delivered to the running activity.
                    launches.consumeAsFlow().collect {
                        val target = intentTarget(it)
                        if (target != null) {
                            // The target always sits above a Home root, so back from it lands on
                            // Home rather than on the page shown before.
                            backStack.clear()
                            backStack += root(Tab.Home)
                            backStack += target
                        }
                    }
                }
                WatchMenuHost { Navigation(backStack) }
            }
        }
        // The intent that started the activity is opened like one delivered later.
        if (savedInstanceState == null) launches.trySend(intent)
    }

    /**
     * The screens to open for a launch intent carrying item or series IDs, or null if it names
     * neither.
     */
    fun intentTarget(intent: Intent): List<Screen>? {
        // A missing or unparsable value counts as absent.
        val series = intent.getStringExtra("series")?.parseId()
        // Without an item ID the result depends on series alone: no series gives null, so the
        // intent is ignored.
        val item = intent.getStringExtra("item")?.parseId() ?: return when (series) {
            null -> null
            // Only the series (and possibly an episode in it) is known.
            else -> listOf(Screen.Series(series, intent.getStringExtra("episode")?.parseId()))
        }
        val play = intent.getBooleanExtra("play", false)
        // Each index uses -1 as "not given"; e.g. audio=2 with no sub gives StreamSelection(2,
        // null), and with neither extra selection stays null.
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
        // With a series the item is treated as an episode inside it; otherwise its own detail page
        // opens.
        val where = if (series != null) Screen.Series(series, item) else Screen.Detail(item)
        val after = if (play) {
            // A missing start defaults to 0.
            listOf(Screen.Player(item, intent.getLongExtra("start", 0L), selection))
        } else {
            emptyList()
        }
        // E.g. series=S, item=E, play=true gives [Series(S, E), Player(E, start, selection)];
        // play=false gives just [Series(S, E)].
        return listOf(where) + after
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep getIntent() in step with the latest launch.
        setIntent(intent)
        // Delivered through the same channel, so a running activity resets its stack exactly as at
        // launch.
        launches.trySend(intent)
    }

    /** The user's libraries, as the rail shows them: movies and shows get their own icons. */
    private suspend fun LibraryRepository.libraries(): List<RailLibrary> =
        views().map { library ->
            val icon = when (library.type) {
                LibraryType.Movies -> AppIcon.Film
                LibraryType.Shows -> AppIcon.Tv
                else -> AppIcon.Library
            }
            // Keeps the library's ID and name; only the icon is derived from its type, falling
            // back to the generic one.
            RailLibrary(library.id, library.name, icon)
        }

    private companion object {
        /**
         * A 32-character value such as 0123456789abcdef0123456789abcdef becomes
         * 01234567-89ab-cdef-0123-456789abcdef; a string that already has a dash is passed through
         * unchanged.
         */
        private fun String.parseId(): UUID? = runCatching {
            // IDs may come without dashes; insert them in the 8-4-4-4-12 grouping.
            val grouped = if (contains('-')) this else replace(
                Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5"
            )
            // A malformed string makes fromString throw, which runCatching turns into null.
            UUID.fromString(grouped)
        }.getOrNull()

    }
}
