/*
 * Defines one composable callable that carries four untyped slots plus a byte selector and, when
 * invoked, draws the screen part chosen by that byte. Each secondary constructor fills the slots
 * in a fixed order that the matching branch of content reads back with casts, so a slot's type
 * depends entirely on the chosen classId. Branches cover tab screens, details cast, favorites and
 * search headers, library headers and tiles, a watch-menu overlay and the settings screen. Callers
 * must pass a Composer and an Int to invoke.
 */
package ru.elnoto.sleepyowl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.details.Cast
import ru.elnoto.sleepyowl.ui.details.DetailsModel
import ru.elnoto.sleepyowl.ui.favorites.FavoritesScreen
import ru.elnoto.sleepyowl.ui.favorites.FavoritesState
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.home.HomeScreen
import ru.elnoto.sleepyowl.ui.library.AllHeader
import ru.elnoto.sleepyowl.ui.library.LibraryContent
import ru.elnoto.sleepyowl.ui.library.LibraryScreen
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.library.Tiles
import ru.elnoto.sleepyowl.ui.menu.WatchMenu
import ru.elnoto.sleepyowl.ui.menu.WatchMenuViewModel
import ru.elnoto.sleepyowl.ui.menu.WatchPanel
import ru.elnoto.sleepyowl.ui.menu.onPanelAction
import ru.elnoto.sleepyowl.ui.search.Label
import ru.elnoto.sleepyowl.ui.search.SearchScreen
import ru.elnoto.sleepyowl.ui.search.SearchState
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.settings.SettingsScreen
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel
import ru.elnoto.sleepyowl.ui.shell.Tab
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Holds up to four captured values and runs the composable body selected by [classId].
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Byte,
) : Function2<Any?, Any?, Unit>
{

    /**
     * Stores the settings view model in first and the three callbacks in second to fourth, fixing
     * classId at 8. No branch handles 8 explicitly, so the body falls to the else branch, which
     * reads the slots back in this same order.
     */
    constructor(
        function: Function1<*, *>,
        function1: Function0<*>,
        function2: Function0<*>,
        model: SettingsViewModel,
        changed: Int,
    ) : this(
        first = model,
        second = function,
        third = function1,
        fourth = function2,
        classId = 8,
    )

    /**
     * Puts the arguments into the slots in parameter order and takes classId from b. With b of 3
     * or 4 the layout matches branches that read first as LibraryContent or LibraryState, second
     * as the view model, third as focus and fourth as a Modifier.
     */
    constructor(
        o: Any?,
        model: LibraryViewModel,
        focus: ScreenFocus,
        modifier: Modifier,
        changed: Int,
        b: Byte,
    ): this(
        first = o,
        second = model,
        third = focus,
        fourth = modifier,
        classId = b
    )

    /**
     * The parameter order differs from the slot order. The callback goes into second and focus
     * into third, which is the layout branch 1 reads.
     */
    constructor(
        model: DetailsModel,
        focus: ScreenFocus,
        function: Function1<*, *>,
        modifier: Modifier,
        changed: Int,
    ) : this(
        first = model,
        second = function,
        third = focus,
        fourth = modifier,
        classId = 1,
    )

    // Runs the composable body with the composer and change flags passed in.
    override fun invoke(p1: Any?, p2: Any?) {
        (content as (Composer, Int) -> Unit).invoke(p1 as Composer, p2 as Int)
    }

    /**
     * Picks one body per instance from classId on each composition. The casts at the top of every
     * branch throw ClassCastException if the slots were filled for another id.
     */
    private val content: @Composable () -> Unit = {
        when (classId.toInt()) {
            // Only the SETTINGS tab uses third and fourth. Every screen gets the shared callback
            // from second and null as its last argument.
            0 -> {
                val tab = first as Tab
                val function = second as (Any?) -> Unit
                val function1 = third as () -> Unit
                val function2 = fourth as () -> Unit

                // The when has no else, so it must list every Tab value. A new tab forces a new
                // case here.
                when (tab) {
                    Tab.SEARCH -> SearchScreen(function, null)
                    Tab.HOME -> HomeScreen(function, null)
                    Tab.LIBRARY -> LibraryScreen(function, null)
                    Tab.FAVORITES -> FavoritesScreen(function, null)
                    Tab.SETTINGS -> SettingsScreen(function, function1, function2, null)
                }
            }

            1 -> run {
                val model = first as DetailsModel
                val focus = third as ScreenFocus
                val function = second as (Any?) -> Unit
                val modifier = fourth as Modifier
                Cast(model, focus, function, modifier)
            }

            // Draws the favorites header: a title row with the total, then one chip per filter.
            2 -> run {
                val scroll = first as AnchoredScroll
                val state = second as MutableState<FavoritesState>
                val model = third as FavoritesViewModel
                val focus = fourth as ScreenFocus

                Column(
                    modifier = Modifier.anchoredRow(scroll).padding(bottom = 18.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(9.dp)
                    ) {
                        BasicText("Избранное", style = AppType.Display.copy(fontSize = 28.sp))
                        // The value is read through MutableState inside composition, so a new
                        // FavoritesState recomposes this header.
                        val total = state.value.total
                        BasicText(
                            total,
                            Modifier.padding(bottom = 4.dp),
                            AppType.MonoCount.copy(color = AppColors.TextDim, fontSize = 11.sp))
                    }
                    // focusRestorer with FocusRequester.Default lets focus coming back into the
                    // chip row go to the row's default target instead of a fixed chip.
                    Row(
                        modifier = Modifier
                            .padding(top = 15.dp)
                            .focusRestorer(FocusRequester.Default),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (filter in state.value.filters) {
                            val key = filter.key
                            // A chip is shown as selected when its libraryId equals
                            // state.selected. Clicking calls model.select, which is expected to
                            // produce a new state and so move the selection.
                            Chip(
                                filter.label,
                                filter.libraryId == state.value.selected,
                                { model.select(filter) },
                                Modifier.remembered(focus, key, key == "fav/all"),
                                filter.count.toString(),
                            )
                        }
                    }

                }
            }

            // Uses the caller's Modifier as is, while branch 5 builds the modifier from an
            // AnchoredScroll instead.
            3 -> run {
                val content = first as LibraryContent
                val model = second as LibraryViewModel
                val focus = third as ScreenFocus
                val modifier = fourth as Modifier

                AllHeader(content, model, focus, modifier)
            }

            4 -> run {
                val state = first as LibraryState
                val model = second as LibraryViewModel
                val focus = third as ScreenFocus
                val modifier = fourth as Modifier

                Tiles(state, model, focus, modifier)
            }

            5 -> run {
                val content = first as LibraryContent
                val model = second as LibraryViewModel
                val focus = third as ScreenFocus
                val scroll = fourth as AnchoredScroll

                val p = Modifier.anchoredRow(scroll)
                AllHeader(content, model, focus, p)
            }

            // Lays out impl to fill the screen and, while menu.shown is non-null, overlays a
            // WatchPanel aligned to the center-end on top of it.
            6 -> run {
                val impl = first as @Composable () -> Unit
                val menu = second as WatchMenu
                val scope = third as CoroutineScope
                val model = fourth as WatchMenuViewModel

                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

                    impl()

                    menu.shown?.let { shown ->
                        key(shown) {
                            val sort = remember { mutableStateOf<Boolean?>(null) }
                            val tid = remember { mutableStateOf<String?>(null) }
                            val t = shown.target
                            val s = sort.value
                            val id = tid.value

                            // Panel actions get the sort and tid states themselves, not their
                            // values, so onPanelAction can update them and trigger a
                            // recomposition. Dismiss passes the same shown instance back to the
                            // menu.
                            WatchPanel(
                                t,
                                s,
                                id,
                                { action ->
                                    onPanelAction(action, scope, sort, tid, model, shown, menu)
                                },
                                { menu.dismiss(shown, scope) },
                                Modifier.align(Alignment.CenterEnd)
                            )
                        }
                    }

                }
            }

            // Draws the recent-searches block: a label over a wrapping row with 6 dp gaps both
            // ways, filled by SearchContent.
            7 -> run {
                val scroll = first as AnchoredScroll
                val state = second as SearchState
                val model = third as SearchViewModel
                val focus = fourth as ScreenFocus

                val p = Modifier.anchoredRow(scroll)
                Column(
                    modifier = p.padding(bottom = 22.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Label("НЕДАВНИЕ ЗАПРОСЫ")
                    FlowRow(
                        modifier = Modifier.padding(top = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        SearchContent(
                            state = state,
                            model = model,
                            focus = focus
                        )
                    }
                }
            }

            else -> run {
                // Reached for any classId outside 0 to 7, such as the 8 set by the settings
                // constructor. Unlike branch 0, the real view model from first is passed rather
                // than null.
                val function = second as (Any?) -> Unit
                val function1 = third as () -> Unit
                val function2 = fourth as () -> Unit
                val model = first as SettingsViewModel

                SettingsScreen(
                    function,
                    function1,
                    function2,
                    model
                )
            }

        }
    }

}
