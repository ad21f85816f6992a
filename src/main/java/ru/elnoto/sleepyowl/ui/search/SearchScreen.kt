/*
 * Builds the search screen: a query field and an on-screen keyboard on the left, and a lazy grid
 * on the right that shows either recent queries and recently added posters or grouped search
 * results. State flows from SearchViewModel.state into the composables, and every key, chip and
 * card calls back into the view model, which then publishes new state. Focusable items register a
 * string key with a shared ScreenFocus, and SearchScreen lists the keys that currently exist so
 * focus on vanished items is dropped. Hardware key events reach the view model before any focused
 * child sees them.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.components.fullItem
import ru.elnoto.sleepyowl.ui.focus.ForgetMissing
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Shared top inset: the left column's top padding, the grid's top content padding and the offset
 * given to AnchoredScrolling all use it, so changing it moves both sides together.
 */
val Top = 54.dp

/**
 * Used for both the horizontal and the vertical spacing between keyboard keys.
 */
val KeyGap = 5.dp

/**
 * Applied through focusCard to each keyboard key (KeyFocus) and to the 80 dp person photo box
 * (PersonFocus).
 */
val KeyFocus = FocusStyle(scale = 1.06f, 6.dp, 1.dp, glows = FocusStyle.ButtonGlows)
val PersonFocus = FocusStyle(scale = 1.05f, 40.dp, 1.dp)

@Composable
fun SearchScreen(
    onOpen: (Screen) -> Unit,
    viewModel: SearchViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and it
    // resumes with the latest state when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focus = rememberScreenFocus()

    // onPreviewKeyEvent runs before the focused child's own key handling. When onPreviewKey
    // returns true, the event is consumed and never reaches the focused key or card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { viewModel.onPreviewKey(it) },
    ) {
        // The left column starts 60 dp in and is 280 dp wide, so it ends at 340 dp, which leaves a
        // 32 dp gap before the results begin at 372 dp.
        Column(
            modifier = Modifier
                .padding(start = 60.dp, top = Top)
                .width(280.dp),
        ) {
            QueryField(state.query)
            // The keyboard reads the layout flag from state, so toggling it in the view model
            // swaps all 36 character keys in place.
            Keyboard(state.latin, viewModel, focus, Modifier.padding(top = 12.dp))
            BasicText(
                text = "Можно печатать и с клавиатуры, цифры — с пульта.",
                modifier = Modifier.padding(top = 11.dp),
                style = AppType.Body.copy(
                    color = Color(0xFF6F7592),
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                ),
            )
        }

        Results(
            state = state,
            focus = focus,
            viewModel = viewModel,
            onOpen = onOpen,
            modifier = Modifier.padding(start = 372.dp),
        )
    }

    // A result or recent chip that left the screen is forgotten; the first key takes the focus.
    ForgetMissing(focus, remember(state) {
        // Lists every key passed to remembered() below: the three bottom-row keys, key/0 to key/35
        // for the 6x6 grid, and then either rq/index plus the recent poster keys, or the poster
        // and person keys of every group. remember(state) rebuilds the set for each new state, and
        // the linked set drops duplicates.
        linkedSetOf("key/del", "key/space", "key/layout").apply {
            (0 until 36).mapTo(this) { "key/$it" }
            val results = state.results
            if (results == null) {
                state.recentQueries.indices.mapTo(this) { "rq/$it" }
                state.recentItems.mapTo(this) { it.key }
            } else {
                results.forEach { group -> (group.posters.map { it.key } + group.people.map { it.key }).toCollection(this) }
            }
        }
    })
    Restore(focus, true)
}

@Composable
fun Results(
    state: SearchState,
    focus: ScreenFocus,
    viewModel: SearchViewModel,
    onOpen: (Screen) -> Unit,
    modifier: Modifier,
) {
    // The grid state is held here so that the effect below can reset the scroll position.
    val grid = rememberLazyGridState()
    // Back to the top whenever the results change.
    LaunchedEffect(state.results) { grid.scrollToItem(0) }
    // Cards open by key; the model knows the screen behind each key.
    val open = remember(viewModel, onOpen) { { key: String -> viewModel.open(key, onOpen) } }

    // Each row joins the anchoring through anchoredRow(scroll), and the grid joins it through
    // anchorViewport(scroll).
    AnchoredScrolling(grid, Top) { scroll ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            modifier = modifier.fillMaxSize().anchorViewport(scroll),
            state = grid,
            contentPadding = PaddingValues(start = 12.dp, top = Top, end = 60.dp, bottom = 200.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val results = state.results
            // A null results list selects the idle view, where recent queries and recently added
            // posters each appear only when their list is non-empty. A non-null list, even an
            // empty one, selects the results view.
            if (results == null) {
                if (state.recentQueries.isNotEmpty()) {
                    fullItem("recent-q", "label") { RecentQueries(scroll, state, viewModel, focus) }
                }
                if (state.recentItems.isNotEmpty()) {
                    fullItem("recent-label", "label") { Label("НЕДАВНО ДОБАВЛЕНО") }
                    posters(state.recentItems, focus, open, scroll)
                }
            } else {
                fullItem("found", "label") {
                    // While searching, the label shows a searching notice. Otherwise it sums
                    // posters and people over all groups; for example, a group of 3 posters and 1
                    // person plus a group of 2 posters gives 6.
                    val label = if (state.searching) "ИЩЕМ…" else "НАЙДЕНО: ${results.sumOf { it.posters.size + it.people.size }}"
                    Label(label, Modifier.anchoredRow(scroll))
                }
                // The not-found text is held back while a search is running, so an empty list
                // during a search shows only the label.
                if (results.isEmpty() && !state.searching) {
                    fullItem("none", "text") { NotFound(state) }
                }
                // Lazy grids reject duplicate keys, so group keys must differ from each other and
                // from fixed keys such as "found" and "none".
                for (group in results) {
                    fullItem(group.key, "group") { GroupHeader(group) }
                    posters(group.posters, focus, open, scroll)
                    // People follow their group's posters in the same grid and are keyed by
                    // person.key, which must not match any poster key or group key.
                    items(group.people, key = { it.key }, contentType = { "person" }) { person ->
                        PersonCard(
                            person,
                            onClick = { open(person.key) },
                            modifier = Modifier.padding(bottom = 18.dp).anchoredRow(scroll).remembered(focus, person.key, false),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Adds one grid item per poster and uses poster.key both as the lazy-grid key and as the focus
 * key. It serves the recent items and each result group alike.
 */
fun LazyGridScope.posters(
    posters: List<PosterModel>,
    focus: ScreenFocus,
    open: (String) -> Unit,
    scroll: AnchoredScroll,
) {
    items(posters, key = { it.key }, contentType = { "poster" }) { poster ->
        PosterCard(poster, { open(poster.key) }, Modifier.padding(bottom = 18.dp).anchoredRow(scroll).remembered(focus, poster.key, false))
    }
}

/** The recent queries as chips; picking one searches it again. */
@Composable
fun RecentQueries(scroll: AnchoredScroll, state: SearchState, model: SearchViewModel, focus: ScreenFocus) {
    // The label and all the chips form one grid item, so the whole block anchors as a single row.
    Column(
        modifier = Modifier.anchoredRow(scroll).padding(bottom = 22.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Label("НЕДАВНИЕ ЗАПРОСЫ")
        // FlowRow wraps the chips onto new lines with 6 dp gaps in both directions. Picking a chip
        // passes its text to setQuery.
        FlowRow(
            modifier = Modifier.padding(top = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The focus key depends on position, not text: the third chip gets "rq/2".
            state.recentQueries.forEachIndexed { index, query ->
                Chip(query, false, { model.setQuery(query) }, Modifier.remembered(focus, "rq/$index", false))
            }
        }
    }
}

@Composable
fun NotFound(state: SearchState) {
    // A non-null error takes precedence and shows the failure text instead of the no-match hint.
    // The hint quotes the trimmed query, so "  matrix " appears as "matrix".
    val error = state.error
    BasicText(
        text = if (error == null) "Ничего не нашлось по «${state.query.trim()}». Попробуйте часть названия или имя актёра."
            else "Не удалось найти: $error",
        modifier = Modifier.padding(top = 12.dp).widthIn(max = 480.dp),
        style = AppType.Body.copy(fontSize = 15.sp, lineHeight = 21.sp),
    )
}

/** A result group's title and its card count, people included. */
@Composable
fun GroupHeader(group: SearchGroup) {
    Row(
        modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        BasicText(group.title, style = AppType.Section)
        // The count adds people and posters, matching this group's share of the total in the found
        // label.
        BasicText((group.people.size + group.posters.size).toString(), Modifier.padding(bottom = 1.dp), style = AppType.MonoCount)
    }
}

@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier,
        style = AppType.MonoLabel.copy(color = AppColors.TextDim),
    )
}

@Composable
fun QueryField(query: String) {
    // Caret visibility flag; it is set back to visible each time the query changes.
    val cursor = remember { mutableStateOf(true) }
    LaunchedEffect(query) {
        cursor.value = true
    }

    val shape = RoundedCornerShape(9.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(AppColors.Surface, shape)
            .border(0.5.dp, Color(0xFF2C3044), shape)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AppIcon.Search, AppColors.Accent, Modifier.size(16.dp), 2.2.dp)
        Spacer(Modifier.width(7.dp))
        // Only the first character is capitalised for display, so "matrix" shows as "Matrix".
        // StartEllipsis cuts the start of a long query so its end stays visible. weight with fill
        // = false lets the text shrink without pushing the caret to the end of the row.
        if (query.isNotEmpty()) {
            BasicText(
                text = query.replaceFirstChar { it.uppercase() },
                modifier = Modifier.weight(1f, fill = false),
                style = AppType.Hero.copy(
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.sp,
                ),
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
            )
        }
        // Blinking caret.
        Box(
            Modifier
                .padding(start = 2.dp)
                .size(width = 1.5.dp, height = 23.dp)
                .graphicsLayer { alpha = if (cursor.value) 1f else 0f }
                .background(Color(0xFF7AA2FF), RectangleShape),
        )
        // The placeholder follows the caret and appears only when the query is empty.
        if (query.isEmpty()) {
            BasicText(
                text = "Название, жанр, актёр",
                modifier = Modifier.padding(start = 4.dp),
                style = AppType.Body.copy(
                    color = AppColors.TextFaint,
                    fontSize = 15.sp,
                ),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun Keyboard(
    latin: Boolean,
    viewModel: SearchViewModel,
    focus: ScreenFocus,
    modifier: Modifier,
) {
    // Each layout has exactly 36 characters: 26 Latin letters plus 10 digits, or 33 Cyrillic
    // letters plus "-", "." and ",". That fills six rows of six and matches key/0 to key/35 in
    // SearchScreen. A string of another length would change the row count and the set of focus
    // keys.
    val chars = if (latin) "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        else "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ-.,"

    // focusRestorer sends focus that enters the keyboard back to the key inside it that last held
    // focus.
    Column(
        verticalArrangement = Arrangement.spacedBy(KeyGap),
        modifier = modifier.focusRestorer(),
    ) {
        chars.chunked(6).forEachIndexed { row, keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
                // The position counts across rows, so row 2, column 3 is key/15, and a key keeps
                // its focus key when the layout switches. Only position 0 passes true to
                // remembered.
                keys.forEachIndexed { column, ch ->
                    val position = row * 6 + column
                    Key(
                        text = ch.toString(),
                        onClick = { viewModel.onKey(ch) },
                        modifier = Modifier
                            .weight(1f)
                            .remembered(focus, "key/$position", row == 0 && column == 0),
                    )
                }
            }
        }

        // The bottom row's weights of 1, 3 and 2 split its width into sixths.
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
            // A tap deletes one character, and a long press clears the whole query.
            Key(
                text = "⌫",
                onClick = viewModel::backspace,
                onLongClick = viewModel::clear,
                modifier = Modifier
                    .weight(1f)
                    .remembered(focus, "key/del", false),
            )
            Key(
                text = "Пробел",
                onClick = { viewModel.onSpace() },
                modifier = Modifier
                    .weight(3f)
                    .remembered(focus, "key/space", false),
                small = true,
            )
            // The label names the layout the key switches to, not the current one.
            Key(
                text = if (latin) "АБВ" else "ABC·123",
                onClick = viewModel::toggleLayout,
                modifier = Modifier
                    .weight(2f)
                    .remembered(focus, "key/layout", false),
                small = true,
            )
        }
    }
}

@Composable
fun Key(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    small: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // This local flag drives the fill, border and text colours of the key.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)

    // onFocusChanged sits before combinedClickable, which provides the focus target it observes,
    // so focused follows this key's focus.
    Box(
        modifier = modifier
            .focusCard(KeyFocus)
            .height(38.dp)
            .background(
                color = if (focused.value) AppColors.FocusFill else AppColors.SurfaceRaised,
                shape = shape,
            )
            .border(
                width = 0.5.dp,
                color = if (focused.value) AppColors.FocusFill else Color(0xFF232637),
                shape = shape,
            )
            .onFocusChanged { focused.value = it.isFocused }
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = AppType.Button.copy(
                color = if (focused.value) AppColors.OnFocusFill else Color(0xFFD9DCEC),
                fontSize = if (small) 11.sp else 14.sp,
            ),
            maxLines = 1,
        )
    }
}

@Composable
fun PersonCard(
    person: PersonCardModel,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.width(110.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the 80 dp photo box is focusable and clickable, and the name below it sits outside
        // the focus highlight.
        Box(
            modifier = Modifier
                .focusCard(PersonFocus)
                .size(80.dp)
                .clickable(onClick = onClick),
        ) {
            val photo = person.photo
            // Without a photo, an Avatar is drawn from the name and letters and seeded with
            // person.key, so the same person always gets the same seed.
            if (photo != null) {
                RemoteImage(photo, 40.dp, Modifier.fillMaxSize())
            } else {
                Avatar(
                    name = person.name,
                    seed = person.key,
                    size = 80.dp,
                    text = AppType.Hero.copy(fontSize = 24.sp),
                    label = person.letters,
                )
            }
        }

        // The name wraps to at most two lines, then ends with an ellipsis, and stays centred under
        // the photo.
        BasicText(
            text = person.name,
            modifier = Modifier.padding(top = 8.dp),
            style = AppType.PosterTitle.copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
