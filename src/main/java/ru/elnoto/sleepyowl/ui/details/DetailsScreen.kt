/*
 * Renders the details page for one item with Compose. DetailsScreen collects DetailsViewModel's
 * state and shows either one scrolling column (Hero, then Cast and the similar row when they have
 * content) or an error message. Hero layers the backdrop, the poster column and a text column that
 * holds Meta, Actions and PlaybackOptions, which builds one OptionRow per non-empty track list.
 * Every focusable child registers a string key on the single ScreenFocus from rememberScreenFocus.
 * Clicks call view-model methods, and navigation runs only when a method returns a Screen.
 */
package ru.elnoto.sleepyowl.ui.details

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.transformations
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.CircleButton
import ru.elnoto.sleepyowl.ui.components.ContentRow
import ru.elnoto.sleepyowl.ui.components.DefaultScrolling
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.FormatBadge
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.PrimaryButton
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.SecondaryButton
import ru.elnoto.sleepyowl.ui.components.SectionTitle
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * The title style derives from AppType.Display with tighter letter spacing. A 48sp line height on
 * 46sp text keeps the two-line title at about 96sp tall.
 */
val TitleStyle = AppType.Display.copy(fontSize = 46.sp, letterSpacing = (-0.03).em, lineHeight = 48.sp)

/**
 * Background of the playback options panel.
 */
val PanelColor = Color(0xFF111319)

/**
 * Focus style for the cast chips. The 27.5dp radius is half of the chip's 55dp height, which
 * matches the chip's pill shape.
 */
val CastFocus = FocusStyle(1.03f, 27.5.dp, 1.dp, glows = listOf(FocusStyle.Glow(17.dp, 0.dp, Color(0x737C5CFF))))

/**
 * When the caller passes no view model, Koin provides one and receives detail.itemId as its
 * parameter. onNavigate receives every Screen that this page navigates to.
 */
@Composable
fun DetailsScreen(
    detail: Screen.Detail,
    onNavigate: (Screen) -> Unit,
    viewModel: DetailsViewModel = koinViewModel { parametersOf(detail.itemId) },
) {
    // collectAsStateWithLifecycle collects the view model's state only while the lifecycle is at
    // least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This one ScreenFocus is passed to every focusable child, so all of their keys share one
    // namespace.
    val focus = rememberScreenFocus()

    val item = state.item
    // A loaded item takes precedence over an error. When both are null, this branch renders
    // nothing.
    when {
        item != null -> AnchoredScrolling(rememberScrollState(), 44.dp) { scroll ->
            // One scrolling column: the hero, then the cast and the similar row where there are
            // any; the column's bottom padding lets the last row scroll up to the anchor.
            Column(
                Modifier.fillMaxSize().anchorViewport(scroll)
                    .verticalScroll(scroll.scroll as ScrollState).padding(bottom = 200.dp),
            ) {
                // Hero receives the whole state as well as the item, because the option rows read
                // the selected audio and subtitle from the state.
                Hero(item, state, focus, viewModel, onNavigate, Modifier.anchoredRow(scroll))
                // The cast section is left out entirely when there is no cast, so no empty title
                // is shown.
                if (item.cast.isNotEmpty()) Cast(item, focus, onNavigate, Modifier.anchoredRow(scroll))
                if (state.similar.isNotEmpty()) {
                    ContentRow("Похожие", null, Modifier.anchoredRow(scroll).padding(top = 6.dp)) {
                        // The poster key serves both as the lazy item key and as the focus key, so
                        // a restored focus can find the same card again after the list updates.
                        items(state.similar, key = { it.key }) { poster ->
                            // A card without a target ignores the click.
                            PosterCard(
                                poster,
                                { viewModel.similarTargets[poster.key]?.let(onNavigate) },
                                Modifier.remembered(focus, poster.key, false),
                            )
                        }
                    }
                }
            }
        }
        // This branch is reached only when the item is null, so a stale error never hides loaded
        // details.
        state.error != null -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { BasicText(text = "Не удалось загрузить: ${state.error}", style = AppType.Body) }
    }

    // resume is false when there is no item, because the null resumeMs falls back to 0.
    val resume = (item?.resumeMs ?: 0L) > 0L
    // The effect is keyed on resume, so it runs again only when the flag flips. On resume it sets
    // lastKey to "play", which is the key the play button registers in Actions.
    LaunchedEffect(resume) {
        if (resume) focus.lastKey = "play"
    }
    // Focus is restored only once the details are there to receive it.
    Restore(focus, item != null)
}

@Composable
fun Backdrop(url: String) {
    // The context is read during composition because the remember block that builds the request
    // cannot read composition locals.
    val context = LocalContext.current
    // Area of the hero covered by the backdrop; the transformation is fitted to the same rect.
    val crop = remember { RectF(288f, 0f, 960f, 378f) }
    // The request is rebuilt only when the url changes. The crop rect is remembered once, so the
    // transformation always receives the same rect instance.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .transformations(BackdropTransformation(crop))
            .build()
    }
    // The image is drawn into a box exactly the size of the crop rect. For example, width() is 960
    // - 288 = 672 and height() is 378, placed 288dp from the left of the hero. FillBounds
    // stretches the transformed bitmap to fill that box.
    AsyncImage(
        model = request,
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier
            .offset(x = crop.left.dp, y = crop.top.dp)
            .size(width = crop.width().dp, height = crop.height().dp),
    )
}

@Composable
fun Hero(
    item: DetailsModel,
    state: DetailsState,
    focus: ScreenFocus,
    viewModel: DetailsViewModel,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier,
) {
    // The hero is a fixed 540dp tall, and its children overlap. The text column starts at 320dp:
    // the 60dp inset, plus the 220dp poster width, plus a 40dp gap.
    Box(modifier.fillMaxWidth().height(540.dp)) {
        item.backdropUrl?.let { Backdrop(it) }
        Column(
            Modifier.offset(x = 60.dp, y = 48.dp).width(220.dp),
        ) {
            val posterBorder = Modifier
                .size(width = 220.dp, height = 330.dp)
                .border(0.5.dp, Color(0x1AFFFFFF), RoundedCornerShape(11.dp))
            // The corner radius passed here is the same 11dp used for the border's shape, so the
            // outline follows the image corners.
            RemoteImage(item.poster, 11.dp, posterBorder)
            // The badge row is skipped when there are no badges, so no 11dp gap is left under the
            // poster.
            if (item.badges.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) { item.badges.forEach { FormatBadge(it) } }
            }
            // The file line is optional and appears under the badges in a dim monospace style.
            item.fileLine?.let {
                BasicText(
                    it,
                    modifier = Modifier.padding(top = 7.dp),
                    style = AppType.MonoMeta.copy(color = AppColors.TextDim),
                )
            }
        }
        Column(Modifier.padding(start = 320.dp, top = 48.dp, end = 60.dp)) {
            BasicText(item.label, style = AppType.MonoLabel)
            // Long titles wrap to at most two lines and end with an ellipsis.
            BasicText(
                item.title,
                style = TitleStyle,
                modifier = Modifier.padding(top = 12.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            item.subtitle?.let {
                BasicText(
                    it,
                    style = AppType.BodyLarge.copy(fontSize = 15.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Meta builds its row only from the values that are present.
            Meta(item, modifier = Modifier.padding(top = 11.dp))
            item.description?.let {
                // Capped at 3 lines when a subtitle is present, 4 when not.
                BasicText(
                    it,
                    style = AppType.Body.copy(
                        color = AppColors.TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                    ),
                    modifier = Modifier.padding(top = 11.dp).widthIn(max = 520.dp),
                    maxLines = if (item.subtitle != null) 3 else 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Actions reads focus and the view model directly, because its buttons register focus
            // keys and trigger playback.
            Actions(item, focus, viewModel, onNavigate, modifier = Modifier.padding(top = 18.dp))
            // The panel appears only when at least one track list exists. PlaybackOptions then
            // checks each list again to decide which rows to draw.
            if (item.audio.isNotEmpty() || item.subtitles.isNotEmpty()) {
                PlaybackOptions(item, state, focus, viewModel, Modifier.padding(top = 20.dp))
            }
        }
    }
}

@Composable
fun Actions(
    item: DetailsModel,
    focus: ScreenFocus,
    viewModel: DetailsViewModel,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any saved position above zero switches the primary label to resume and adds the restart
        // button.
        val resume = item.resumeMs > 0L
        val playLabel = if (!resume) {
            "Смотреть"
        } else {
            // When remainingMinutes is null, the plain label is used. For example, 37 remaining
            // gives "Продолжить · ещё 37 мин".
            val remaining = item.remainingMinutes
            if (remaining != null) "Продолжить · ещё $remaining мин" else "Продолжить"
        }
        // The play button asks for playback that does not start from the beginning. When player
        // returns null, the click does nothing.
        PrimaryButton(
            playLabel,
            { viewModel.player(fromStart = false)?.let(onNavigate) },
            Modifier.remembered(focus, "play", true),
            null,
        )
        // The "restart" key exists only while there is progress, so focus can be remembered on it
        // only in that case.
        if (resume) {
            SecondaryButton(
                "С начала",
                { viewModel.player(fromStart = true)?.let(onNavigate) },
                Modifier.remembered(focus, "restart", false),
            )
        }
        // The icon and tint follow item.favorite, so the button changes only when the view model
        // publishes updated state.
        CircleButton(
            if (item.favorite) AppIcon.HeartFilled else AppIcon.Heart,
            viewModel::toggleFavorite,
            Modifier.remembered(focus, "favorite", false),
            if (item.favorite) AppColors.Pink else Color(0xFFE3E5F2),
        )
        // The watched button keeps the same icon, and only its tint shows the played flag.
        CircleButton(
            AppIcon.Check,
            viewModel::togglePlayed,
            Modifier.remembered(focus, "watched", false),
            if (item.played) AppColors.Green else Color(0xFFE3E5F2),
        )
    }
}

@Composable
fun Meta(item: DetailsModel, modifier: Modifier) {
    // The line height equals the font size, so texts of different sizes stay vertically centred in
    // the row.
    val metaStyle = AppType.Body.copy(color = AppColors.TextSecondary, fontSize = 12.sp, lineHeight = 12.sp)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The rating comes first in the row, drawn in yellow semibold.
        item.rating?.let { BasicText(it, style = metaStyle.copy(color = AppColors.Yellow, fontWeight = FontWeight.SemiBold)) }
        // The age mark is a smaller text inside a thin rounded outline.
        item.age?.let {
            BasicText(
                it,
                style = metaStyle.copy(fontSize = 10.sp, lineHeight = 10.sp),
                modifier = Modifier
                    .border(0.5.dp, Color(0xFF4A4F68), RoundedCornerShape(3.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
        // Missing values are skipped.
        listOfNotNull(item.year, item.runtime, item.genres).forEach { part ->
            BasicText(part, style = metaStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun Cast(
    item: DetailsModel,
    focus: ScreenFocus,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier.padding(top = 10.dp)) {
        // SectionTitle receives the cast heading supplied by the model, with no action.
        SectionTitle(item.castTitle, null)
        DefaultScrolling {
            // The chips scroll in one row, inset like the section title.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 60.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The cast items have no key and are identified by position. The "cast:" prefix
                // keeps their focus keys separate from the poster keys and action keys on the same
                // ScreenFocus.
                items(item.cast) { member ->
                    CastChip(
                        member,
                        { member.personId?.let { onNavigate(Screen.Person(it)) } },
                        Modifier.remembered(focus, "cast:${member.key}", false),
                    )
                }
            }
        }
    }
}

@Composable
fun CastChip(
    actor: CastModel,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Local flag that drives the focused background and border colours. onFocusChanged updates it.
    var focused by remember { mutableStateOf(false) }
    // A 27.5dp radius on a 55dp-high row gives fully rounded ends.
    val shape = RoundedCornerShape(27.5.dp)
    // onFocusChanged sits before clickable so that it observes the focus target that clickable
    // adds. The padding comes last, so the background and border cover the padded area.
    Row(
        modifier = modifier
            .focusCard(CastFocus)
            .height(55.dp)
            .background(if (focused) Color(0xFF1F2238) else AppColors.Surface, shape)
            .border(0.5.dp, if (focused) AppColors.Accent else Color(0xFF262A3A), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(start = 8.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Actor photo, or the monogram placeholder.
        if (actor.image != null) {
            // A 19.5dp radius on a 39dp image makes the photo a circle.
            RemoteImage(actor.image, 19.5.dp, Modifier.size(39.dp))
        } else {
            Avatar(actor.name, actor.key, 39.dp, AppType.CardTitle.copy(fontSize = 14.sp), label = actor.letters)
        }
        Column {
            // The name is limited to one line with no ellipsis, so overflow is clipped.
            BasicText(
                actor.name,
                style = AppType.CardTitle.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            // The role is optional, capped at 160dp wide, and ellipsized.
            actor.role?.let {
                BasicText(
                    it,
                    style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 9.5.sp, lineHeight = 11.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp).widthIn(max = 160.dp),
                )
            }
        }
    }
}

@Composable
fun PlaybackOptions(
    item: DetailsModel,
    state: DetailsState,
    focus: ScreenFocus,
    viewModel: DetailsViewModel,
    modifier: Modifier,
) {
    val panelShape = RoundedCornerShape(10.dp)
    // The panel fills the available width but never grows past 580dp.
    Column(
        modifier = modifier
            .widthIn(max = 580.dp)
            .fillMaxWidth()
            .background(PanelColor, panelShape)
            .border(0.5.dp, Color(0xFF262A3A), panelShape),
    ) {
        // Header: accent dot, caption and hint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .background(Color(0xFF181B27), RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 6dp accent-coloured circle drawn by a Spacer.
            Spacer(Modifier.size(6.dp).background(AppColors.Accent, CircleShape))
            // weight(1f) takes up the remaining width, which pushes the hint text to the right
            // edge.
            BasicText(
                "ПАРАМЕТРЫ ВОСПРОИЗВЕДЕНИЯ",
                style = AppType.MonoCaption.copy(color = AppColors.TextMuted, letterSpacing = (0.1).em),
                modifier = Modifier.padding(start = 6.dp).weight(1f),
            )
            BasicText(
                "применятся при запуске",
                style = AppType.MonoCaption.copy(color = Color(0xFF6F7592)),
            )
        }
        // A 0.5dp divider between the header and the option rows.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF232637)))
        Column(modifier = Modifier.padding(vertical = 5.dp)) {
            // Each row is drawn only for a non-empty track list. The selected value comes from the
            // state, and the view-model method receives the choice.
            if (item.audio.isNotEmpty()) {
                OptionRow("Аудио", AppColors.Pink, item.audio, state.audio, focus, viewModel::selectAudio)
            }
            if (item.subtitles.isNotEmpty()) {
                OptionRow("Субтитры", AppColors.Yellow, item.subtitles, state.subtitle, focus, viewModel::selectSubtitle)
            }
        }
    }
}

/**
 * selected is compared with each option's index field, not with its list position, and the same
 * index field is what onSelect receives.
 */
@Composable
fun OptionRow(
    label: String,
    labelColor: Color,
    options: List<TrackOption>,
    selected: Int?,
    focus: ScreenFocus,
    onSelect: (Int?) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 78dp label area makes the chips in the audio and subtitle rows start at the
        // same x.
        Row(
            modifier = Modifier.padding(start = 12.dp).width(78.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.size(5.dp).background(labelColor, CircleShape))
            BasicText(
                label,
                style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 11.sp, lineHeight = 11.sp),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
        // Focus is seeded on the currently selected track (-1 when none matches).
        val requester = remember { FocusRequester() }
        // When no option matches, seedIndex is -1 and i never equals it, so no chip gets the
        // requester or the row's "track:" key.
        val seedIndex = options.indexOfFirst { it.index == selected }
        // The chips are composed eagerly in a plain loop rather than in a lazy list.
        DefaultScrolling {
            // For example, with selected = 3 and option indices [1, 3, 5], seedIndex is 1, so the
            // second chip is the one that gets the requester.
            options.forEachIndexed { i, option ->
                Chip(
                    text = option.label,
                    selected = option.index == selected,
                    onClick = { onSelect(option.index) },
                    modifier = if (i == seedIndex) {
                        // Only the chip for the selected track carries the requester and the
                        // row's "track:" key, so at most one chip per row is registered.
                        Modifier.focusRequester(requester).remembered(focus, "track:$label", true)
                    } else {
                        // All other chips get a plain Modifier and register no focus key.
                        Modifier
                    },
                    subtitle = option.detail,
                )
            }
        }
    }
}
