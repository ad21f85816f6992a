/*
 * Draws the watch menu, a side panel for marking an item played or unplayed, together with the
 * host that owns its state. WatchMenuHost provides one WatchMenu to its content through
 * LocalWatchMenu. When a card sets shown, the host composes WatchPanel after the content. A chosen
 * action then calls the view model's setPlayed in a coroutine. On success the host clears shown
 * and refocuses the node that opened the menu; on failure the panel stays open with the error.
 */
package ru.elnoto.sleepyowl.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.player.SidePanel
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Holds the currently shown watch menu, if any. Provided through [LocalWatchMenu] so any card can
 * open it via `clickableWithMenu(...)`; [Shown.returnTo] is the focus to restore afterwards.
 */
class WatchMenu {
    /**
     * The host compares Shown by reference, so a close meant for an older instance is ignored.
     */
    class Shown(val target: WatchTarget, val returnTo: FocusRequester)

    /**
     * Snapshot state, so setting it recomposes the host; null means no panel is shown.
     */
    var shown by mutableStateOf<Shown?>(null)
}

/**
 * Focus styling shared by every action row, applied through focusCard.
 */
val ActionFocus = FocusStyle(
    1f,
    7.dp,
    0.5.dp,
    glows = listOf(FocusStyle.Glow(15.dp, 0.dp, Color(0x737C5CFF))),
)

/**
 * Draws one menu action as a focusable row. Focus is tracked locally to swap background and border
 * colors, and the row height depends only on whether the action has its own detail text.
 */
@Composable
fun ActionRow(action: MenuAction, saving: Boolean, onClick: () -> Unit, modifier: Modifier) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    // Green marks a set-played action; set-unplayed actions use the secondary color.
    val tint = if (action.played) AppColors.Green else AppColors.TextSecondary
    Row(
        modifier = modifier
            .focusCard(ActionFocus)
            .fillMaxWidth()
            .height(if (action.detail != null) 52.dp else 42.dp)
            .background(if (focused) Color(0xFF1F2238) else AppColors.SurfaceRaised, shape)
            .border(0.5.dp, if (focused) AppColors.Accent else Color(0xFF232637), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(action.icon, tint, Modifier.size(15.dp))
        Column(Modifier.weight(1f)) {
            BasicText(
                action.label,
                style = AppType.BodyLarge.copy(color = AppColors.Text, fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // While this action's save is running, the second line shows a saving notice, even for
            // actions without their own detail.
            val detail = if (saving) "Сохраняем…" else action.detail
            if (detail != null) {
                BasicText(
                    detail,
                    Modifier.padding(top = 4.dp),
                    style = AppType.MonoCaption.copy(fontSize = 9.5.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun WatchMenuHost(content: @Composable () -> Unit) {
    // One WatchMenu for the host's lifetime, shared by every card inside content.
    val menu = remember { WatchMenu() }
    val vm = koinViewModel<WatchMenuViewModel>()
    val scope = rememberCoroutineScope()

    // Hides the panel and sends focus back to where it was opened from.
    fun close(shown: WatchMenu.Shown) {
        // Drops a close for a Shown that is no longer current, such as a save finishing after
        // another menu was opened.
        if (menu.shown !== shown) return
        // requestFocus can throw when the requester is not attached to a node; runCatching turns
        // that into false so the retry below runs.
        val returned = runCatching { shown.returnTo.requestFocus() }.getOrDefault(false)
        // Cleared after the first focus attempt, so the panel leaves composition whether or not
        // focus moved.
        menu.shown = null
        if (!returned) {
            // The focus target may not be ready yet; try again on the next frame.
            scope.launch {
                // Waits one frame so the target node can attach once the panel is gone; the second
                // result is not checked.
                withFrameNanos { }
                runCatching { shown.returnTo.requestFocus() }
            }
        }
    }

    CompositionLocalProvider(LocalWatchMenu provides menu) {
        content()
        val shown = menu.shown
        if (shown != null) {
            // Keyed on shown, so each newly opened menu starts idle with no error. saving holds
            // the played value being written, or null when no save is running.
            var saving by remember(shown) { mutableStateOf<Boolean?>(null) }
            var error by remember(shown) { mutableStateOf<String?>(null) }
            WatchPanel(
                shown.target,
                saving,
                error,
                { played ->
                    if (saving == null) {
                        // Reached only when no save is running, so repeated taps are ignored until
                        // it ends; storing the value tells the matching row to show the saving
                        // notice.
                        saving = played
                        error = null
                        scope.launch {
                            try {
                                // close runs only after setPlayed returns, so a failure leaves the
                                // panel open.
                                vm.watch.setPlayed(shown.target.id, played)
                                close(shown)
                            } catch (e: CancellationException) {
                                // Rethrown so that cancelling the scope is not reported as a save
                                // error.
                                throw e
                            } catch (e: Exception) {
                                Log.w(e, "Watched menu: marking failed")
                                // Clearing saving allows another attempt; the error falls back to
                                // the exception's string when it has no message.
                                saving = null
                                error = e.message ?: e.toString()
                            }
                        }
                    }
                },
                { close(shown) },
                Modifier,
            )
        }
    }
}

/**
 * Draws the panel for one target: a header with title, subtitle and watched status, then the
 * marking actions that apply, then any save error. Key events are filtered before the children get
 * them, so Back can close the panel.
 */
@Composable
fun WatchPanel(
    target: WatchTarget,
    saving: Boolean?,
    error: String?,
    onMark: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Passed to SidePanel and attached to the first action row.
    val focusRequester = remember { FocusRequester() }
    // Single-element arrays are mutable flags that survive recomposition without causing one;
    // pressed records whether any key went down while the panel was shown.
    val pressed = remember { booleanArrayOf(false) }
    val backPressed = remember { booleanArrayOf(false) }
    // Any kind other than series, season or episode gets the film label.
    val label = when (target.kind) {
        ItemKind.Series -> "СЕРИАЛ"
        ItemKind.Season -> "СЕЗОН"
        ItemKind.Episode -> "СЕРИЯ"
        else -> "ФИЛЬМ"
    }
    SidePanel(
        label,
        AppColors.Green,
        "Назад — закрыть",
        focusRequester,
        // Key releases without a press inside the panel belong to the press that opened it.
        modifier.onPreviewKeyEvent { event ->
            when (event.type) {
                // A Back press is consumed so nothing else handles it before its release closes
                // the panel; other presses pass through.
                KeyEventType.KeyDown -> {
                    pressed[0] = true
                    if (event.key == Key.Back) backPressed[0] = true
                    event.key == Key.Back
                }
                KeyEventType.KeyUp -> when {
                    // A release with no press seen here, such as the one from the press that
                    // opened the panel, is swallowed so the newly focused row does not react to
                    // it.
                    !pressed[0] -> true
                    // Closes only on a Back release whose press also happened inside the panel.
                    event.key == Key.Back && backPressed[0] -> {
                        backPressed[0] = false
                        onDismiss()
                        true
                    }
                    else -> false
                }
                else -> false
            }
        },
    ) {
        val kind = target.kind
        val progress = target.progress
        val episodes = target.episodes
        val watchedEpisodes = target.watchedEpisodes
        val played = target.played
        val unplayed = target.unplayed
        val isEpisode = kind == ItemKind.Episode
        val isGroup = kind == ItemKind.Series || kind == ItemKind.Season

        Column {
            BasicText(
                target.title,
                style = AppType.Section.copy(fontSize = 17.sp, lineHeight = 21.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            val subtitle = target.subtitle
            if (subtitle != null) {
                BasicText(
                    subtitle,
                    Modifier.padding(top = 5.dp),
                    style = AppType.MonoMeta,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // For single items the order is: played, then partial progress as a rounded percent
            // (0.456 gives 46%), then not watched. For series and seasons: all played, else the
            // unplayed count when either episode count is missing, else watched out of total. Null
            // hides the line.
            val status: String? = when {
                !isGroup -> when {
                    played -> if (isEpisode) "Просмотрена" else "Просмотрен"
                    progress != null -> "Просмотрено ${(progress * 100f).roundToInt()}%"
                    isEpisode -> "Не просмотрена"
                    else -> "Не просмотрен"
                }
                played -> "Все серии просмотрены"
                // When either count is unknown, unplayed is used instead; zero or null gives no
                // status line.
                episodes == null || watchedEpisodes == null ->
                    if (unplayed != null && unplayed > 0) {
                        "Не просмотрено: $unplayed ${plural(unplayed, "серия", "серии", "серий")}"
                    } else {
                        null
                    }
                watchedEpisodes == 0 -> "Ни одной серии не просмотрено"
                else -> "Просмотрено $watchedEpisodes из $episodes ${plural(episodes, "серии", "серий", "серий")}"
            }
            if (status != null) {
                BasicText(
                    status,
                    Modifier.padding(top = 9.dp),
                    style = AppType.Body.copy(color = if (played) AppColors.Green else AppColors.TextMuted),
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Mark-played is offered whenever the target is not played; mark-unplayed only when
            // something could be reset.
            val actions = buildList {
                if (!isGroup) {
                    // The adjective ending agrees with the noun: feminine for an episode,
                    // masculine otherwise.
                    val ending = if (isEpisode) "ой" else "ым"
                    if (!played) {
                        add(MenuAction(true, AppIcon.Check, "Отметить просмотренн$ending", null))
                    }
                    // Partial progress alone is enough to offer a reset, with a note that the
                    // stopping point will be cleared.
                    if (played || progress != null) {
                        add(
                            MenuAction(
                                false,
                                AppIcon.Replay,
                                "Отметить непросмотренн$ending",
                                if (progress != null) "Место остановки сбросится" else null,
                            )
                        )
                    }
                } else {
                    val noun = if (kind == ItemKind.Season) "сезон" else "сериал"
                    if (!played) {
                        val detail = if (episodes != null) {
                            "$episodes ${plural(episodes, "серия", "серии", "серий")}"
                        } else {
                            "Все серии"
                        }
                        add(MenuAction(true, AppIcon.Check, "Отметить весь $noun просмотренным", detail))
                    }
                    // For a series or season, reset is offered if it is played or started, if any
                    // episode is watched, or if the watched count is unknown. Only a known zero
                    // with no start hides it.
                    if (played || target.started || watchedEpisodes == null || watchedEpisodes > 0) {
                        add(
                            MenuAction(
                                false,
                                AppIcon.Replay,
                                "Отметить весь $noun непросмотренным",
                                "Отметки и места остановки всех серий сбросятся",
                            )
                        )
                    }
                }
            }
            // Only the first row gets the panel's FocusRequester; the saving notice goes to the
            // row whose played value matches the one being saved.
            actions.forEachIndexed { index, action ->
                ActionRow(
                    action,
                    saving == action.played,
                    { onMark(action.played) },
                    if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                )
            }
        }

        // Stays below the actions until the next attempt clears the error.
        if (error != null) {
            BasicText(
                "Не удалось сохранить: $error",
                style = AppType.Body.copy(color = AppColors.Red),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}
