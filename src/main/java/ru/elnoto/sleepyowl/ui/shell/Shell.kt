/*
 * Builds the app frame in Compose: a content area, a navigation rail over its left edge, and a
 * ticking clock. Focus drives the rail. When any rail child gains focus, Rail widens and reports
 * this up to Shell. It also animates a 0..1 float that Logo, RailItem, RailDivider, ProfileItem
 * and hoverBackground read to fade labels and stretch focus fills. Shell and Rail share one
 * FocusRequester attached to the active tab's item, so a back press from content and focus
 * returning to the rail both land on the current tab. The animated State is read inside
 * graphicsLayer and drawBehind lambdas, so each frame updates layers and drawing rather than
 * recomposing.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.OwlMark
import ru.elnoto.sleepyowl.ui.components.Wordmark
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Pattern for 24-hour hours and minutes, so 9:05 pm renders as 21:05 with no seconds.
 */
val ClockFormat = DateTimeFormatter.ofPattern("HH:mm")

/** Wall clock showing the current time as HH:mm. */
@Composable
fun Clock(modifier: Modifier = Modifier, style: TextStyle = AppType.Clock) {
    // LocalTime carries seconds and nanos, so each tick writes a value that differs from the last.
    // BasicText therefore recomposes every second even while HH:mm is unchanged.
    val now = remember { mutableStateOf(LocalTime.now()) }
    // The Unit key starts this loop once, when Clock enters composition, and cancelling the effect
    // on leave ends it. With a one-second delay, a new minute can show up to a second late.
    LaunchedEffect(Unit) { while (true) { now.value = LocalTime.now(); delay(1000) } }
    BasicText(
        now.value.format(ClockFormat),
        modifier,
        style,
    )
}

/** Owl mark plus wordmark at the top of the rail; the wordmark follows the rail expansion. */
@Composable
fun Logo(label: State<Float>, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OwlMark()
        Wordmark(
            Modifier.graphicsLayer {
                alpha = label.value
                // At label 0 the wordmark is transparent and shifted 4dp right; at 0.5 it is half
                // visible and 2dp right; at 1 it is in place.
                translationX = 4.dp.toPx() * (1f - label.value)
            },
        )
    }
}

/**
 * Profile entry at the foot of the rail: avatar, profile name and a switch-profile hint.
 */
@Composable
fun ProfileItem(name: String, avatar: String, label: State<Float>, onClick: () -> Unit) {
    // Set by onFocusChanged, which comes before clickable in the chain so it observes the focus
    // target clickable adds. The Row's own children are not focusable.
    var focused by remember { mutableStateOf(false) }
    // drawBehind precedes padding, so hoverBackground measures the full row width including the
    // 7dp side insets.
    Row(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .drawBehind(hoverBackground(focused, label, AppColors.SurfaceFocused))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The avatar has no alpha layer, so it stays visible in the collapsed 56dp rail while the
        // text column fades out.
        Avatar(name, avatar, 24.dp, AppType.CardTitle.copy(fontSize = AppType.PosterTitle.fontSize))
        Column(
            Modifier.graphicsLayer { alpha = label.value },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                name,
                style = AppType.CardTitle.copy(fontSize = AppType.Rail.fontSize),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            BasicText(
                "сменить профиль",
                style = AppType.MonoCaption.copy(fontSize = AppType.MonoBadge.fontSize),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * App shell: the content area, the left navigation rail drawn over it and a clock
 * in the top-right corner.
 */
@Composable
fun Shell(
    tab: Tab,
    name: String,
    avatar: String,
    libraries: List<RailLibrary>,
    onTabSelected: (Tab) -> Unit,
    onLibrarySelected: (RailLibrary) -> Unit,
    onProfileClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Mirrors rail focus through onExpanded and is read only to switch the back handler.
    var expanded by remember { mutableStateOf(false) }
    val tabFocus = remember { FocusRequester() }

    // Back from the content area moves focus to the active rail tab.
    // While the rail is expanded, back is not handled here.
    BackHandler(enabled = !expanded) { tabFocus.requestFocus() }

    // Box draws children in declaration order: content first, the rail over it, and the clock on
    // top. The 32dp inset is smaller than the 56dp collapsed rail, so the rail always overlaps
    // part of the content.
    Box(Modifier.fillMaxSize()) {
        // Content area, inset from the start edge.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 32.dp)
                .focusGroup(),
        ) { content() }

        Rail(
            tab, name, avatar, libraries, tabFocus,
            onExpanded = { expanded = it },
            onTabSelected = onTabSelected,
            onLibrarySelected = onLibrarySelected,
            onProfileClick = onProfileClick,
            modifier = Modifier.zIndex(0f),
        )

        // Live clock in the top-right corner.
        Clock(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 26.dp, end = 60.dp),
        )
    }
}

/**
 * Left navigation rail: 56dp wide, 190dp while it holds focus. Labels follow the
 * animated expansion. Focus entering the rail is restored, falling back to [tabFocus].
 */
@Composable
fun Rail(
    tab: Tab,
    name: String,
    avatar: String,
    libraries: List<RailLibrary>,
    tabFocus: FocusRequester,
    onExpanded: (Boolean) -> Unit,
    onTabSelected: (Tab) -> Unit,
    onLibrarySelected: (RailLibrary) -> Unit,
    onProfileClick: () -> Unit,
    modifier: Modifier,
) {
    // Uses hasFocus rather than isFocused, so focus on any descendant item counts as the rail
    // being focused.
    var railFocused by remember { mutableStateOf(false) }
    // Only labels and fills animate over 200ms. The width below switches instantly between 56dp
    // and 190dp.
    val railExpand = animateFloatAsState(
        targetValue = if (railFocused) 1f else 0f,
        animationSpec = tween(200),
    )

    // Order matters here. drawBehind follows width but precedes padding, so the black fill spans
    // the whole column. onFocusChanged sits outside focusGroup to see group-level hasFocus.
    // focusRestorer returns entering focus to the last focused child, or to tabFocus when none is
    // saved.
    Column(
        modifier
            .fillMaxHeight()
            .width(if (railFocused) 190.dp else 56.dp)
            .drawBehind { drawRect(Color.Black, alpha = railExpand.value) }
            .onFocusChanged { railFocused = it.hasFocus; onExpanded(it.hasFocus) }
            .focusRestorer(tabFocus)
            .focusGroup()
            .padding(horizontal = 9.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One tab entry; the active tab carries the rail's focus requester.
        @Composable
        fun item(t: Tab) {
            // A click on the already active tab is ignored, so onTabSelected fires only on a real
            // change.
            RailItem(t.label, t.icon, selected = t == tab, collapsed = railExpand,
                onClick = { if (t != tab) onTabSelected(t) },
                itemModifier = if (t == tab) Modifier.focusRequester(tabFocus) else Modifier)
        }

        Logo(railExpand, Modifier.padding(start = 1.dp, bottom = 16.dp))

        // Tab.entries order sets the rail order. Settings is skipped here and placed last, above
        // the profile.
        for (t in Tab.entries) {
            if (t == Tab.Settings) continue
            item(t)
        }

        // weight(1f) lets the library list take the leftover height and scroll, so Settings and
        // the profile stay at the foot. When the list is empty, the Spacer takes that height and
        // no divider is drawn.
        if (libraries.isNotEmpty()) {
            RailDivider(railExpand)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (lib in libraries) {
                    // Library entries are never marked selected, carry no focus requester, and are
                    // 6dp shorter than tab entries.
                    RailItem(lib.name, lib.icon, selected = false, collapsed = railExpand,
                        onClick = { onLibrarySelected(lib) },
                        itemHeight = 30.dp)
                }
            }
        } else {
            Spacer(Modifier.weight(1f))
        }

        // Settings — the last rail slot, just above the profile block.
        item(Tab.Settings)

        // Profile entry at the bottom of the rail.
        ProfileItem(name, avatar, railExpand, onProfileClick)
    }
}

/** Separates the tabs from the library list in the rail. */
@Composable
fun RailDivider(collapsed: State<Float>) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(11.dp)
            .drawBehind {
                // The line sits at the vertical middle of the 11dp box. Its alpha follows
                // expansion, so the divider is invisible while collapsed.
                drawLine(
                    AppColors.TextDim,
                    Offset(0f, center.y),
                    Offset(size.width, center.y),
                    strokeWidth = 1.dp.toPx(),
                    alpha = collapsed.value,
                )
            },
    )
}

/**
 * Single rail entry: icon and label with a focus fill, plus an accent bar when
 * [selected]. [itemHeight] defaults to 36dp.
 */
@Composable
fun RailItem(
    label: String,
    icon: AppIcon,
    selected: Boolean,
    collapsed: State<Float>,
    onClick: () -> Unit,
    itemModifier: Modifier = Modifier,
    itemHeight: Dp = 36.dp,
) {
    var focused by remember { mutableStateOf(false) }
    // Focus outranks selection: a focused, selected entry takes the focus-fill text color.
    val labelTone = when {
        focused -> AppColors.OnFocusFill
        selected -> AppColors.Text
        else -> AppColors.TextDim
    }

    Box(
        itemModifier
            .fillMaxWidth()
            .height(itemHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // 2dp accent bar marking the selected entry.
        if (selected) {
            // With 9dp vertical padding in a 36dp entry, the bar is 18dp tall. The Row is a later
            // sibling, so a focus fill drawn there covers the bar.
            Box(
                Modifier
                    .padding(vertical = 9.dp)
                    .width(2.dp)
                    .fillMaxHeight()
                    .graphicsLayer { alpha = collapsed.value }
                    .background(AppColors.Accent, RoundedCornerShape(1.dp)),
            )
        }
        // drawBehind comes before padding so the fill starts at the entry's left edge.
        // onFocusChanged precedes clickable for the same reason as in ProfileItem.
        Row(
            Modifier
                .fillMaxSize()
                .drawBehind(hoverBackground(focused, collapsed, AppColors.FocusFill))
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick)
                .padding(horizontal = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // The icon has no alpha layer and stays visible when collapsed. Only its tint follows
            // labelTone.
            Icon(icon, labelTone, Modifier.size(16.dp))
            BasicText(
                label,
                modifier = Modifier.graphicsLayer { alpha = collapsed.value },
                style = AppType.Rail.copy(color = labelTone),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Fill drawn behind a focused rail entry; it narrows to a square while the rail is collapsed. */
private fun hoverBackground(focused: Boolean, expand: State<Float>, color: Color): DrawScope.() -> Unit = {
    if (focused) {
        // Width blends from a square of the entry's height to the full width. A collapsed
        // ProfileItem row is 38dp wide and 38dp tall, giving a 38dp square. An expanded tab entry
        // is 172dp wide and 36dp tall; at expand 0.5 the fill is 36 + 136 × 0.5 = 104dp.
        val width = size.height + (size.width - size.height) * expand.value
        drawRect(color, size = Size(width, size.height))
    }
}
