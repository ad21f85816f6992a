/*
 * Builds the Compose settings screen: a rail of sections on the left and, on the right, the
 * controls of the active section. Each section reads a state flow from SettingsViewModel and sends
 * changes back through the model's setters, usually by copying the current snapshot with one field
 * changed. The rail decides what the pane shows in two ways: focusing a rail item makes it active
 * through a LaunchedEffect, and pressing right makes it active at once before focus moves into the
 * pane. Focusable controls get a string key on one shared ScreenFocus, and Restore is called on it
 * after the layout. Setting, Choices, Note and InfoLine are the shared building blocks the
 * sections are laid out from.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.core.data.SubtitleMode
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.core.SkipMode
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.MinimalScrolling
import ru.elnoto.sleepyowl.ui.components.OwlMark
import ru.elnoto.sleepyowl.ui.components.SecondaryButton
import ru.elnoto.sleepyowl.ui.components.Wordmark
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.player.QualityCaps
import ru.elnoto.sleepyowl.ui.player.SubtitleChoices
import ru.elnoto.sleepyowl.ui.player.SubtitlePreview
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType
import java.util.Locale

/** Focus style of the left-rail section items. */
val SectionFocus =
    FocusStyle(1f, 8.dp, glows = FocusStyle.ButtonGlows)

/** Choices for intro and credits skipping. */
val skipOptions = listOf(
    Option(SkipMode.Button, "Кнопка"),
    Option(SkipMode.Auto, "Сразу"),
    Option(SkipMode.Off, "Не пропускать"),
)

/** Focus style of the license rows. */
val RowFocus = FocusStyle(
    1f,
    7.dp,
    0.5.dp,
    glows = listOf(FocusStyle.Glow(15.dp, 0.dp, Color(0x737C5CFF))),
)

/**
 * Settings: a rail of sections on the left, the chosen section's settings on the right.
 */
@Composable
fun SettingsScreen(
    onNavigate: (Screen) -> Unit,
    onSignedOut: () -> Unit,
    onAccountSwitched: () -> Unit,
    model: SettingsViewModel = koinViewModel(),
) {
    // One ScreenFocus is shared by the rail and every section. Controls register on it under keys
    // such as "section/Playback" or "playback/quality/0", so a key must stay unique across the
    // whole screen.
    val focus = rememberScreenFocus()

    // The section shown on the right, and the section the rail focus is on.
    var active by rememberSaveable { mutableStateOf(Section.Playback) }
    // The Debug section is only listed when the tour is available.
    val sections = remember(model.tourAvailable) {
        // The list is rebuilt only when tourAvailable changes.
        Section.entries.filter { it != Section.Debug || model.tourAvailable }
    }

    // Holds the last rail item that gained focus, and is null until one does. It keeps that value
    // after focus leaves the rail, so moving into the pane does not change the active section.
    var focusedRailSection by remember { mutableStateOf<Section?>(null) }
    // The effect is keyed on the focused section, so each newly focused rail item restarts it and
    // becomes active. A null value leaves active unchanged.
    LaunchedEffect(focusedRailSection) {
        focusedRailSection?.let { active = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 60.dp, top = 44.dp),
    ) {
        BasicText("Настройки", style = AppType.Display.copy(fontSize = 28.sp))
        Row(
            modifier = Modifier
                .padding(top = 22.dp)
                .fillMaxSize(),
        ) {
            // Used by the rail's key handler to move focus on by hand after it has consumed the
            // Right key.
            val manager = LocalFocusManager.current
            val scope = rememberCoroutineScope()

            // The rail is a focus group. Returning to it puts focus back on the item it left; when
            // there is none to restore, the default requester is used.
            Column(
                modifier = Modifier
                    .width(190.dp)
                    // Right from the rail shows the focused section before focus moves into it.
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                            // Sets active directly, so key(active) swaps the pane's contents in
                            // this same event instead of waiting for the LaunchedEffect to run
                            // after composition.
                            focusedRailSection?.let { active = it }
                            // Launched so that focus moves after the handler has returned, not
                            // from inside the key event.
                            scope.launch { manager.moveFocus(FocusDirection.Right) }
                            // Returning true consumes Right, so the default focus search does not
                            // also move focus. Every other key, and every key-up, returns false
                            // and passes through.
                            true
                        } else {
                            false
                        }
                    }
                    .focusRestorer(FocusRequester.Default)
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for (section in sections) {
                    // Gaining focus sets focusedRailSection, while a click or OK sets active
                    // directly. Only the Playback item passes true to remembered, which matches
                    // the initial value of active.
                    SectionItem(
                        section = section,
                        selected = section == active,
                        onHover = { focusedRailSection = section },
                        onSelect = { active = section },
                        modifier = Modifier.remembered(
                            focus,
                            "section/${section.name}",
                            section == Section.Playback,
                        ),
                    )
                }
            }

            // The pane takes whatever width is left beside the 190 dp rail.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Keying on active drops the old section's remembered state whenever the section
                // changes. Its scroll state, its confirmation flags and its Choices requesters are
                // all created fresh for the new section.
                key(active) {
                    MinimalScrolling(30.dp) {
                        // The section's settings in one scrolling column, a focus group that
                        // brings focus back to the child it left.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .focusRestorer(FocusRequester.Default)
                                .focusGroup()
                                .verticalScroll(rememberScrollState())
                                .padding(start = 40.dp, top = 6.dp, end = 60.dp, bottom = 60.dp),
                            verticalArrangement = Arrangement.spacedBy(26.dp),
                        ) {
                            // Every Section entry needs a branch here. Debug can only be reached
                            // when the rail lists it.
                            when (active) {
                                Section.Account -> AccountSection(model, focus, onNavigate, onSignedOut, onAccountSwitched)
                                Section.Playback -> PlaybackSection(model, focus)
                                Section.Languages -> LanguagesSection(model, focus)
                                Section.Subtitles -> SubtitlesSection(model, focus)
                                Section.About -> AboutSection(model, focus, onNavigate)
                                Section.Debug -> DebugSection(focus, onNavigate)
                            }
                        }
                    }
                }
            }
        }
    }
    // Called after the whole layout, so every key registered through remembered above already
    // exists when it runs.
    focus.Restore(true)
}

/** One left-rail section: a coloured dot and the title. */
@Composable
fun SectionItem(
    section: Section,
    selected: Boolean,
    onHover: () -> Unit,
    onSelect: () -> Unit,
    modifier: Modifier,
) {
    // A local copy of the item's focus, used only for styling.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .focusCard(SectionFocus)
            .fillMaxWidth()
            .height(36.dp)
            .background(
                when {
                    // Focus wins over selection. A focused item that is also selected shows
                    // FocusFill, and the border check below hides its selection border.
                    focused -> AppColors.FocusFill
                    selected -> AppColors.Selected
                    else -> Color.Transparent
                },
                shape,
            )
            .border(0.5.dp, if (selected && !focused) AppColors.SelectedBorder else Color.Transparent, shape)
            .onFocusChanged {
                // onHover fires each time the item gains focus and never when it loses it. The
                // active section therefore follows the last focused item.
                focused = it.isFocused
                if (it.isFocused) onHover()
            }
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .background(section.dot, CircleShape),
        )
        BasicText(
            section.title,
            style = AppType.Rail.copy(
                color = when {
                    // The text colour follows the same order as the fill: focused, then selected,
                    // then muted.
                    focused -> AppColors.OnFocusFill
                    selected -> AppColors.Text
                    else -> AppColors.TextMuted
                },
                fontSize = 13.sp,
            ),
            maxLines = 1,
        )
    }
}

/** A titled setting with an optional description above its controls. */
@Composable
fun Setting(
    title: String,
    info: String?,
    content: @Composable () -> Unit,
) {
    Column {
        BasicText(title, style = AppType.Section.copy(fontSize = 14.sp))
        // With a null info the title sits directly above the controls. The controls always get 11
        // dp of top padding.
        if (info != null) {
            BasicText(
                info,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .widthIn(max = 520.dp),
                style = AppType.Body,
            )
        }
        Box(modifier = Modifier.padding(top = 11.dp)) {
            content()
        }
    }
}

/** A row of chips, one per option; focus comes back to the selected one. */
@Composable
fun <T> Choices(
    id: String,
    options: List<Option<T>>,
    selected: T,
    focus: ScreenFocus,
    onSelect: (T) -> Unit,
) {
    // The requester is attached only to the chip whose value equals selected. focusRestorer falls
    // back to it, so entering the row for the first time lands on the current choice.
    val requester = remember { FocusRequester() }
    Row(
        modifier = Modifier
            .focusRestorer(requester)
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each chip's key is the row id plus the option's position, for example "audio/0" for the
        // first option. Changing the order of options therefore changes which key each chip uses.
        options.forEachIndexed { index, option ->
            val isSelected = option.value == selected
            // isSelected compares values with equals. A null value, such as "Оригинал" or "Как в
            // файле", is selected when the stored setting is null.
            Chip(
                option.label,
                isSelected,
                { onSelect(option.value) },
                (if (isSelected) Modifier.focusRequester(requester) else Modifier)
                    .remembered(focus, "$id/$index", false),
                option.detail,
                option.swatch,
            )
        }
    }
}

/** The signed-in account: who, where, and the account actions. */
@Composable
fun AccountSection(
    model: SettingsViewModel,
    focus: ScreenFocus,
    onNavigate: (Screen) -> Unit,
    onSignedOut: () -> Unit,
    onAccountSwitched: () -> Unit,
) {
    // Everything below is drawn from this one snapshot of the accounts state.
    val state by model.accounts.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Which action waits for a second press, and whether logging out is under way.
    var confirming by remember { mutableStateOf<String?>(null) }
    // Set before the logout coroutine starts. Later presses then fail the `!loggingOut` check and
    // only set confirming again.
    var loggingOut by remember { mutableStateOf(false) }
    // Without a current account the whole section is left empty, and this includes the
    // other-profiles list.
    val current = state.current ?: return

    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is given the user id as a string alongside the name.
        Avatar(current.userName, current.userId.toString(), 48.dp, AppType.Hero.copy(fontSize = 20.sp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BasicText(current.userName, style = AppType.Section.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold))
            val server = state.server
            // The server's own name comes first, then the saved serverName, and empty strings
            // count as missing. With the name «Дом» and a version string v this gives "Сервер
            // «Дом» · Jellyfin v". With no name it gives plain "Сервер", and with no version the
            // second part is dropped.
            val title = listOfNotNull(
                (server?.name?.ifEmpty { null } ?: current.serverName.ifEmpty { null })
                    ?.let { "Сервер «$it»" } ?: "Сервер",
                server?.version?.let { "Jellyfin $it" },
            ).joinToString(" · ")
            BasicText(title, style = AppType.MonoMeta)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        InfoLine("Адрес", current.serverUrl)
        // Shows the local address when one was found. When localUrl is null it says the remote
        // address above is used instead.
        InfoLine(
            "Дома",
            state.localUrl?.let { "напрямую, $it" } ?: "сервер в локальной сети не найден — через адрес выше",
        )
    }
    Row(
        modifier = Modifier
            .focusRestorer(FocusRequester.Default)
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Switching profiles only navigates to the login screen. The current session is left as it
        // is.
        SecondaryButton(
            text = "Сменить профиль",
            onClick = { onNavigate(Screen.Login) },
            modifier = Modifier.remembered(focus, "account/switch", false),
        )
        // Logging out asks twice.
        SecondaryButton(
            text = if (loggingOut) "Выходим…" else if (confirming == "logout") "Точно выйти?" else "Выйти",
            onClick = {
                if (confirming == "logout" && !loggingOut) {
                    // confirming holds either "logout" or an account id, so only one action can
                    // wait for its second press at a time.
                    loggingOut = true
                    scope.launch {
                        // onSignedOut is handed to the model, which is left to decide when to call
                        // it.
                        model.logoutThen(onSignedOut)
                    }
                } else {
                    confirming = "logout"
                }
            },
            modifier = Modifier
                .remembered(focus, "account/logout", false)
                .onFocusChanged {
                    // Moving focus off the button cancels an armed logout, so the next press asks
                    // again. An armed forget on another row is not cleared here.
                    if (!it.isFocused && confirming == "logout") confirming = null
                },
        )
    }
    Note(
        "«Выйти» забывает этот профиль на ТВ; войти снова — паролем или Quick Connect.",
    )
    // The hint is shown only when there are no other profiles. Otherwise info is null and just the
    // list appears.
    Setting(
        "Другие профили на этом ТВ",
        if (state.others.isEmpty()) "Других нет. Добавить — «Сменить профиль» → «Другой пользователь»." else null,
    ) {
        Column {
            for (other in state.others) {
                OtherAccount(
                    other,
                    armed = confirming == other.id,
                    onSwitch = {
                        scope.launch {
                            // onAccountSwitched runs only after switchTo has returned, in the same
                            // coroutine.
                            model.switchTo(other)
                            onAccountSwitched()
                        }
                    },
                    onForget = {
                        if (confirming == other.id) {
                            // Clears the armed state before the forget starts, so the chip's label
                            // goes back at once. Pressing Forget on a different row moves the
                            // arming to that row instead of forgetting anything.
                            confirming = null
                            scope.launch { model.forgetSession(other.id) }
                        } else {
                            confirming = other.id
                        }
                    },
                    focus = focus,
                    modifier = Modifier,
                )
            }
        }
    }
}

/**
 * One other saved profile: avatar, name and server, with the switch and forget
 * actions ("Забыть" confirms on the second press).
 */
@Composable
fun OtherAccount(
    account: Account,
    armed: Boolean,
    onSwitch: () -> Unit,
    onForget: () -> Unit,
    focus: ScreenFocus,
    modifier: Modifier,
) {
    // Each profile row is its own focus group, so coming back to a row restores the chip it was
    // left from.
    Row(
        modifier = Modifier
            .focusRestorer(FocusRequester.Default)
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(account.userName, account.userId.toString(), 30.dp, AppType.CardTitle)
        // A fixed 190 dp text column keeps the chips lined up from row to row, and long names end
        // in an ellipsis.
        Column(modifier = Modifier.width(190.dp)) {
            BasicText(account.userName, style = AppType.CardTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            BasicText(
                account.serverName.ifEmpty { account.serverUrl },
                style = AppType.MonoCaption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Chip(
            "Переключиться",
            false,
            onSwitch,
            Modifier.remembered(focus, "other/${account.id}/switch", false),
        )
        // Keys include the account id, so rows for different profiles never share a focus key.
        Chip(
            if (armed) "Точно забыть?" else "Забыть",
            false,
            onForget,
            modifier.remembered(focus, "other/${account.id}/forget", false),
        )
    }
}

/** Playback defaults: quality, video output, Dolby Vision, intro and credits skipping. */
@Composable
fun PlaybackSection(
    model: SettingsViewModel,
    focus: ScreenFocus,
) {
    // Each setter below copies this snapshot of defaults and changes one field.
    val defaults by model.defaults.collectAsStateWithLifecycle()
    Setting(
        "Качество по умолчанию",
        info =
            "Всё, что ниже оригинала, сервер перекодирует на лету — это нагружает его процессор. Помогает при медленной сети. В плеере качество можно сменить для одного просмотра.",
    ) {
        // "Оригинал" (null, no cap) comes first, then one chip for each bitrate and height pair in
        // QualityCaps.ALL. The detail shows whole megabits from 10 Mbit/s up: 20000000 gives "20
        // Мбит/с", and toInt cuts 15800000 down to "15". Lower rates get one decimal, for example
        // 3500000 gives "3.5 Мбит/с". Locale.US keeps the separator a dot whatever the device
        // locale is.
        Choices(
            "playback/quality",
            listOf(Option<Int?>(null, "Оригинал")) + QualityCaps.ALL.map { (bitrate, height) ->
                val mbps = bitrate / 1E06
                // Two caps share 1080p, so the bitrate in the detail tells them apart.
                Option(bitrate, "${height}p", if (mbps >= 10.0) "${mbps.toInt()} Мбит/с" else String.format(Locale.US, "%.1f Мбит/с", mbps))
            },
            defaults.maxBitrate,
            focus,
        ) { model.setDefaults(defaults.copy(maxBitrate = it)) }
    }

    Setting(
        "Вывод видео",
        info = "Видеослой ТВ — с HDR и обработкой изображения телевизора. Через GPU — без HDR и не выше 1080p, но без ошибок видеослоя некоторых ТВ. «Авто» выбирает по файлу. Относится к основному движку (ExoPlayer).",
    ) {
        // Offers the three VideoPathSwitchable modes, stored in defaults.videoPath.
        Choices(
            "playback/path",
            listOf(
                Option(VideoPathSwitchable.Mode.AUTO, "Авто"),
                Option(VideoPathSwitchable.Mode.VIDEO_PLANE, "Видеослой ТВ"),
                Option(VideoPathSwitchable.Mode.GPU, "Через GPU"),
            ),
            defaults.videoPath,
            focus,
        ) { model.setDefaults(defaults.copy(videoPath = it)) }
    }

    // Only shown on Dolby Vision capable devices.
    if (model.dolbyVisionCapable) {
        Setting(
            "Dolby Vision",
            info = "Файлы Dolby Vision с базовым слоем HDR10 можно показывать как HDR10 или через DV-декодер: тогда ТВ включает свой режим Dolby Vision. Файлы только с Dolby Vision всегда идут через DV-декодер.",
        ) {
            // false keeps the HDR10 base layer and true uses the DV decoder, both stored in
            // defaults.dolbyVision.
            Choices(
                "playback/dv",
                listOf(Option(false, "Базовый слой", "HDR10"), Option(true, "DV-декодер", "режим ТВ")),
                defaults.dolbyVision,
                focus,
            ) { model.setDefaults(defaults.copy(dolbyVision = it)) }
        }
    }

    Setting(
        "Заставки",
        info = "Опенинги, пересказ прошлых серий, анонсы. «Кнопка» — в начале заставки появляется «Пропустить заставку», «Сразу» — плеер перескакивает её сам. Работает там, где сервер знает заставки (плагин Intro Skipper).",
    ) {
        // Intro and credits use the same skipOptions list. Only their ids keep their focus keys
        // apart.
        Choices("playback/intro", skipOptions, defaults.skipIntro, focus) { model.setDefaults(defaults.copy(skipIntro = it)) }
    }

    Setting(
        "Титры",
        info = "«Кнопка» — с началом титров появляется карточка «Следующая серия» с отсчётом (или «Пропустить титры», если после них ещё что-то есть). «Сразу» — следующая серия включается, как только начались титры. «Не пропускать» — карточка за 30 с до конца серии.",
    ) {
        Choices("playback/credits", skipOptions, defaults.skipCredits, focus) { model.setDefaults(defaults.copy(skipCredits = it)) }
    }
}

/** Language codes and their names for the audio choices. */
val AudioLanguages = listOf(
    "rus" to "Русский",
    "eng" to "Английский",
    "jpn" to "Японский",
)

/** Language codes and their names for the subtitle choices. */
val SubtitleLanguages = listOf(
    "rus" to "Русские",
    "eng" to "Английские",
)

/** Preferred audio and subtitle languages, stored in the server-side profile. */
@Composable
fun LanguagesSection(
    model: SettingsViewModel,
    focus: ScreenFocus,
) {
    // settings stays null until the first load succeeds, and error holds the last failure message.
    val state by model.languages.collectAsStateWithLifecycle()
    // With no settings yet, the section shows either a loading note or the error with a retry
    // button, and then returns. None of the language controls are drawn until settings arrive.
    val lang = state.settings ?: run {
        if (state.error == null) {
            Note("Загрузка настроек с сервера…")
        } else {
            // The first load failed: show the error and offer a retry.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Note(
                    "Не удалось загрузить настройки с сервера: ${state.error}",
                    color = AppColors.Red,
                )
                // Retry calls loadLanguages directly; the model decides how the state changes
                // after that.
                SecondaryButton(
                    text = "Повторить",
                    onClick = model::loadLanguages,
                    modifier = Modifier.remembered(focus, "languages/retry", false),
                )
            }
        }
        return
    }
    Setting(
        "Язык звука",
        info = "Какую дорожку включать, если в файле их несколько. «Как в файле» — дорожка, отмеченная в файле основной.",
    ) {
        // Example: a saved audio code "fra" is not in AudioLanguages. The chips are then "Как в
        // файле", the three listed languages, and "fra" with the name from languageName at index
        // 4, which is selected. A null or listed code adds nothing.
        Choices(
            "audio",
            // Null means "as in the file" and comes first; a saved code not in the list is added
            // at the end under languageName, so the current choice still shows.
            listOf(Option<String?>(null, "Как в файле")) +
                (AudioLanguages + listOfNotNull(lang.audio?.takeIf { c -> AudioLanguages.none { it.first == c } }?.let { it to languageName(it) }))
                    .map { (code, name) -> Option(code, name) },
            lang.audio,
            focus,
        ) { model.setLanguages(lang.copy(audio = it)) }
    }
    Setting("Субтитры", info = null) {
        Choices(
            "subs",
            listOf(
                Option(SubtitleMode.Default, "Как в файле"),
                Option(SubtitleMode.None, "Выкл"),
                Option(SubtitleMode.OnlyForced, "Только надписи"),
                Option(SubtitleMode.Smart, "Если звук не на моём языке"),
                Option(SubtitleMode.Always, "Всегда"),
            ),
            lang.subtitleMode,
            focus,
        ) { model.setLanguages(lang.copy(subtitleMode = it)) }
    }
    // The language choice is hidden while subtitles are off. lang.subtitleLanguage keeps its value
    // in the meantime.
    if (lang.subtitleMode != SubtitleMode.None) {
        Setting("Язык субтитров", info = null) {
            Choices(
                "subLang",
                // Null means any subtitle language; an unknown saved code is added as for audio.
                listOf(Option<String?>(null, "Любой")) +
                    (SubtitleLanguages + listOfNotNull(lang.subtitleLanguage?.takeIf { c -> SubtitleLanguages.none { it.first == c } }?.let { it to languageName(it) }))
                        .map { (code, name) -> Option(code, name) },
                lang.subtitleLanguage,
                focus,
            ) { model.setLanguages(lang.copy(subtitleLanguage = it)) }
        }
    }
    // The accounts flow is read here only for the user's name. With no current account the name is
    // left blank in the note.
    val userName = model.accounts.collectAsStateWithLifecycle().value.current?.userName
    Note(
        "Языки хранятся на сервере в профиле ${userName ?: ""} и действуют во всех приложениях Jellyfin. Дорожки, выбранные вручную для фильма или сериала, запоминаются на этом ТВ и важнее этих настроек.",
    )
    // Shows an error that arrives after settings have loaded, such as one from a later save or
    // reload, below the controls.
    state.error?.let { Note(it, color = AppColors.Red) }
}

/** Subtitle look for text subtitles, with a live preview on top. */
@Composable
fun SubtitlesSection(
    model: SettingsViewModel,
    focus: ScreenFocus,
) {
    // Every control below writes a copy of this style with one field changed, and the preview
    // redraws from the same state.
    val style by model.subtitleStyle.collectAsStateWithLifecycle()
    Box(modifier = Modifier.widthIn(max = 420.dp)) {
        SubtitlePreview(style, true)
    }
    Setting("Размер", info = null) {
        // The size labels are the enum entry names exactly as declared.
        Choices("subtitles/size", SubtitleStyle.Size.entries.map { Option(it, it.name) }, style.size, focus) {
            model.setSubtitleStyle(style.copy(size = it))
        }
    }
    Setting("Цвет", info = null) {
        // Each colour value is also turned into a Compose Color so its chip can show a swatch.
        Choices(
            "subtitles/color",
            SubtitleChoices.colors.map { (color, name) -> Option(color, name, swatch = Color(color)) },
            style.color,
            focus,
        ) { model.setSubtitleStyle(style.copy(color = it)) }
    }
    Setting("Фон", info = null) {
        Choices(
            "subtitles/background",
            SubtitleChoices.backgrounds.map { (background, name) -> Option(background, name) },
            style.background,
            focus,
        ) { model.setSubtitleStyle(style.copy(background = it)) }
    }
    Note(
        "Для текстовых субтитров (SRT, VTT) на этом ТВ, для всех профилей. У субтитров ASS своё оформление из файла, графические (PGS, DVD) показываются как есть. То же можно настроить в плеере.",
    )
}

/** About: app version, device and the third-party licenses. */
@Composable
fun AboutSection(
    model: SettingsViewModel,
    focus: ScreenFocus,
    onNavigate: (Screen) -> Unit,
) {
    // about is read once as a plain property, not collected as a flow.
    val about = model.about
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OwlMark()
            Wordmark()
        }
        BasicText("Версия ${about.version}", style = AppType.MonoMeta)
        BasicText(about.device, style = AppType.MonoMeta.copy(color = AppColors.TextDim))
    }

    // Third-party components and their licenses.
    Setting(
        "Лицензии",
        info = "Приложение — свободное ПО под лицензией GPL-3.0. Ниже — из чего оно собрано; OK — текст лицензии.",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each row's focus key is built from the component name.
            for (component in thirdPartyNotices()) {
                LicenseRow(
                    component,
                    { onNavigate(Screen.License(component.name, component.license, component.asset)) },
                    Modifier.remembered(focus, "license/${component.name}", false),
                )
            }
        }
    }
}

/** The app and its third-party components, in the order of the license list. */
fun thirdPartyNotices(): List<Component> = listOf(Licenses.app) + Licenses.components

/** Debug: the tour through the files of assets/tour.json. */
@Composable
fun DebugSection(
    focus: ScreenFocus,
    onNavigate: (Screen) -> Unit,
) {
    Setting(
        "\u0420\u0435\u0436\u0438\u043c \u043e\u0431\u0445\u043e\u0434\u0430",
        info = "\u041f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u0435\u0442 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0444\u0430\u0439\u043b\u043e\u0432 \u0441\u043e \u0432\u0441\u0435\u043c\u0438 \u0444\u043e\u0440\u043c\u0430\u0442\u0430\u043c\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0434\u0432\u0438\u0436\u043a\u043e\u0432.",
    ) {
        // The button opens Screen.Tour with its default arguments. The section itself is only
        // listed when model.tourAvailable is true.
        SecondaryButton(
            text = "Запустить",
            onClick = { onNavigate(Screen.Tour()) },
            modifier = Modifier.remembered(focus, "debug/tour", false),
        )
    }
}

/** A label and its value on one row. */
@Composable
fun InfoLine(
    label: String,
    value: String,
) {
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 60 dp label column keeps the values lined up from one InfoLine to the next.
        BasicText(label, modifier = Modifier.width(60.dp), style = AppType.MonoMeta.copy(color = AppColors.TextFaint))
        // Values longer than two lines, such as long server URLs, are cut off with an ellipsis.
        BasicText(value, style = AppType.MonoMeta, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}

/** One third-party component: name, optional note and license; OK opens it. */
@Composable
fun LicenseRow(
    component: Component,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Tracks the row's focus for the fill and border colours below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)

    Row(
        modifier = modifier
            .focusCard(RowFocus)
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .height(34.dp)
            .background(if (focused) AppColors.SurfaceFocused else AppColors.Surface, shape)
            .border(0.5.dp, if (focused) AppColors.Accent else AppColors.BorderSubtle, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            component.name,
            style = AppType.CardTitle.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
        // When there is no note, an empty weighted Box takes its place, so the license stays
        // pushed to the right end either way.
        component.note?.let {
            BasicText(
                it,
                modifier = Modifier.weight(1f),
                style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 10.5.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } ?: Box(Modifier.weight(1f))
        BasicText(component.license, style = AppType.MonoCaption.copy(color = AppColors.Accent), maxLines = 1)
    }
}

/** A small explanatory paragraph. */
@Composable
fun Note(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = AppColors.TextDim,
) {
    // Capped at 520 dp wide, like the info text in Setting and the license rows.
    BasicText(
        text,
        modifier = modifier.widthIn(max = 520.dp),
        style = AppType.Body.copy(color = color, fontSize = 10.5.sp, lineHeight = 15.sp),
    )
}

/** Russian name of a language code, capitalised; the code itself when the name is unknown. */
fun languageName(code: String): String {
    // Looks up the language's display name in Russian through java.util.Locale.
    val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.forLanguageTag("ru"))
    // Only the first character is capitalised. A tag that Locale cannot name gives an empty
    // string, and the code itself is returned instead.
    return name.replaceFirstChar { it.titlecase() }.ifEmpty { code }
}
