/*
 * Renders a three-step sign-in flow (server, then profile, then account) from the state flow of a
 * LoginViewModel. LoginScreen collects that state and picks the step composable to show. Each step
 * draws only from the state and sends clicks and typed text back through model methods such as
 * selectServer, selectProfile, connectManual and submitLogin. Focus for each step lives in a
 * ScreenFocus taken from the model's per-step map and is restored after the step's content is
 * composed. A shared KeyboardLift moves the whole screen up through a graphics layer and is handed
 * down as a composition local.
 */
package ru.elnoto.sleepyowl.ui.login

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.KeyboardLift
import ru.elnoto.sleepyowl.ui.components.LocalKeyboardLift
import ru.elnoto.sleepyowl.ui.components.OwlMark
import ru.elnoto.sleepyowl.ui.components.StatusDot
import ru.elnoto.sleepyowl.ui.components.TextInput
import ru.elnoto.sleepyowl.ui.components.TextInputState
import ru.elnoto.sleepyowl.ui.components.Wordmark
import ru.elnoto.sleepyowl.ui.components.dashedBorder
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.components.rememberTextInputState
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * A dashed-outline card when unfocused, a filled rounded background when focused, and it opens
 * manual address entry when clicked. The 150×140 dp size matches the height of the server cards so
 * the row lines up.
 */
@Composable
fun AddServerCard(onClick: () -> Unit, modifier: Modifier) {
    // Stores the focus flag with rememberSaveable so it survives recreation; it only picks which
    // branch of the then() below decorates the card.
    var focused by rememberSaveable { mutableStateOf(false) }
    // The caller's modifier is chained first, so the focus setup it carries sits outside the
    // card's own styling. The onFocusChanged callback is placed before the background branch it
    // controls.
    Column(
        modifier = modifier
            .focusCard(FocusStyle(1.04f, 10.dp, 1.dp))
            .width(150.dp)
            .height(140.dp)
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (focused) Modifier.background(Color(0xFF171A2A), RoundedCornerShape(10.dp))
                else Modifier.dashedBorder(Color(0xFF3A3F57), 10.dp)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and label are centred as a group by spacedBy with CenterVertically, which keeps
        // a 9 dp gap between them.
        Icon(AppIcon.Plus, AppColors.TextSecondary, Modifier.size(24.dp))
        BasicText("Ввести адрес", style = AppType.BodyLarge.copy(color = AppColors.TextSecondary, fontWeight = FontWeight.SemiBold))
    }
}

/** Remaining lifetime of the Quick Connect code, shown as m:ss. */
@Composable
fun Countdown(expiresAt: Long) {
    // Keyed on expiresAt, so a new code resets the value. Until the effect's first tick, a fresh
    // value reads 0 and shows 0:00.
    var secondsLeft by rememberSaveable(expiresAt) { mutableStateOf(0L) }
    // The effect also restarts when expiresAt changes, which cancels the old loop before a new one
    // starts counting.
    LaunchedEffect(expiresAt) {
        while (true) {
            // Recomputed from elapsedRealtime on every tick instead of decremented, so late wakeups
            // of delay never add up to drift. Integer division floors the value: 61,900 ms left
            // shows as 61 s. An expiresAt already in the past is clamped to 0.
            secondsLeft = ((expiresAt - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0L)
            // Stops the loop once time runs out so it does not keep waking every second; the text
            // then stays at 0:00.
            if (secondsLeft == 0L) break
            delay(1000L)
        }
    }
    // Minutes come from integer division and seconds are zero-padded. For example, 125 s gives 125
    // / 60 = 2 and 125 % 60 = 5, which shows as 2:05.
    BasicText(
        String.format("код действует %d:%02d", secondsLeft / 60L, secondsLeft % 60L),
        style = AppType.MonoCaption.copy(color = Color(0xFF6F7592), fontSize = 10.sp),
    )
}

/**
 * A numbered round badge next to a line of instruction text. Top alignment keeps the badge level
 * with the first line when the text wraps.
 */
@Composable
fun Instruction(n: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(20.dp).background(AppColors.Selected, CircleShape)
                .border(0.5.dp, AppColors.SelectedBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) { BasicText(n.toString(), style = AppType.MonoMeta.copy(color = AppColors.Text, fontSize = 10.sp)) }
        BasicText(text, style = AppType.BodyLarge.copy(color = AppColors.TextSecondary, fontSize = 12.sp, lineHeight = 17.sp))
    }
}

/**
 * Fills its parent and centres the message inside it. Used as the placeholder body of a Panel.
 */
@Composable
fun PanelMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        BasicText(text, style = AppType.BodyLarge.copy(color = AppColors.TextMuted, textAlign = TextAlign.Center, lineHeight = 19.sp))
    }
}

/**
 * The modifier has no default, so each caller must pass one; the callers in this file pass top
 * padding.
 */
@Composable
fun ErrorText(text: String, modifier: Modifier) =
    BasicText(text, modifier, style = AppType.Body.copy(color = AppColors.Red, fontSize = 12.sp))

/**
 * The 7 dp bottom padding is added after the caller's modifier, so it always separates the label
 * from the field below it.
 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) =
    BasicText(text, modifier.padding(bottom = 7.dp), style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 11.sp))

/**
 * A fixed 42 dp high button. large only raises the font size from 13 sp to 14 sp. The horizontal
 * padding is applied after clickable, so the padded edges are still part of the click area.
 */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier, large: Boolean = false) =
    Box(
        modifier.focusCard(FocusStyle(1.02f, 8.dp, 1.5.dp, Color(0xFFD9D2FF), FocusStyle.ButtonGlows))
            .height(42.dp)
            .background(AppColors.PrimaryGradient, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 17.dp),
        contentAlignment = Alignment.Center,
    ) { BasicText(text, style = AppType.Button.copy(color = Color.White, fontSize = if (large) 14.sp else 13.sp)) }

/**
 * Shows the owl mark and the wordmark side by side, 8 dp apart and centred vertically.
 */
@Composable
fun Logo(modifier: Modifier) =
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OwlMark()
        Wordmark()
    }

/**
 * A fixed 390×320 dp frame with a title bar. active only swaps the border colour. The header's top
 * corners use the same 12 dp radius as the outer shape so the strip does not stick out of the
 * frame.
 */
@Composable
fun Panel(title: String, dotColor: Color, active: Boolean, content: @Composable () -> Unit) =
    Column(
        Modifier.width(390.dp).height(320.dp)
            .background(AppColors.Surface, RoundedCornerShape(12.dp))
            .border(
                0.5.dp,
                if (active) AppColors.SelectedBorder else Color(0xFF262A3A),
                RoundedCornerShape(12.dp),
            ),
    ) {
        // A 28 dp header strip holding a status dot and the title; the content is placed below it.
        Row(
            Modifier.fillMaxWidth().height(28.dp)
                .background(Color(0xFF181B27), RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .padding(horizontal = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(dotColor, false)
            BasicText(title, style = AppType.MonoMeta.copy(fontSize = 9.5.sp, letterSpacing = 0.1.em))
        }
        // A 0.5 dp divider between the header and the content.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF232637), RectangleShape))
        // The content gets whatever height is left after the 28.5 dp of header and divider.
        content()
    }

/**
 * Entry point of the flow. The model is resolved through Koin when the caller does not pass one.
 */
@Composable
fun LoginScreen(onConnected: () -> Unit, model: LoginViewModel = koinViewModel()) {
    // Lifecycle-aware collection stops reading the flow while the screen is below the started
    // state.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on done, so onConnected runs when done turns true, not on every recomposition. If the
    // screen enters composition while done is already true, it runs once at that point.
    LaunchedEffect(state.done) { if (state.done) onConnected() }
    // Back is intercepted only after the first step, where model.back() steps backwards. On the
    // Server step the system's default back handling applies.
    BackHandler(enabled = state.step != LoginStep.Server) { model.back() }

    // A single KeyboardLift per screen instance, created once and kept across recompositions.
    val lift = remember { KeyboardLift() }
    // lift.offset is read inside the graphicsLayer block rather than in composition, so the upward
    // shift is applied at the layer stage. A positive offset moves everything up by that many
    // pixels.
    Box(
        Modifier.fillMaxSize().graphicsLayer { translationY = -lift.offset },
        contentAlignment = Alignment.TopStart,
    ) {
        // Nested components can reach the same KeyboardLift instance that shifts this Box.
        CompositionLocalProvider(LocalKeyboardLift provides lift) {
            // Each step keeps its own ScreenFocus in the model.
            val focus = model.focus.getValue(state.step)
            Logo(Modifier.padding(start = 60.dp, top = 40.dp))
            // The step chain is drawn outside the key block, so it persists across step changes
            // while only its highlight moves.
            StepChain(state.step, Modifier.align(Alignment.TopEnd).padding(end = 60.dp, top = 40.dp))
            // Keying on the step drops everything the previous step remembered (typed host, flags,
            // input states) when the step changes. Coming back to a step therefore starts it
            // fresh.
            key(state.step) {
                when (state.step) {
                    LoginStep.Server -> ServerStep(state, model, focus)
                    LoginStep.Profile -> ProfileStep(state, model, focus)
                    LoginStep.Login -> LoginStepContent(state, model, focus)
                }
                // Called after the step's content inside the same key, so the elements it restores
                // focus to are already composed and it runs again for each new step.
                focus.Restore(true)
            }
            // A bottom hint line whose text is chosen by the current step.
            BasicText(
                when (state.step) {
                    LoginStep.Server -> "OK — подключиться · серверы находятся автоматически"
                    LoginStep.Profile -> "Назад — сменить сервер"
                    LoginStep.Login -> "Вход с телефона подтвердится автоматически · Назад — вернуться"
                },
                Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
                style = AppType.MonoCount.copy(fontSize = 10.sp),
            )
        }
    }
}

@Composable
fun ServerStep(state: LoginState, model: LoginViewModel, focus: ScreenFocus) {
    // The typed host survives recreation, but it is reset when the Server step is left, because of
    // the key in LoginScreen.
    val host = rememberSaveable { mutableStateOf("") }
    val hostInput = rememberTextInputState()
    // Runs only when manualOpen changes. Opening the manual row starts editing in the address
    // field; closing it does nothing here.
    LaunchedEffect(state.manualOpen) { if (state.manualOpen) hostInput.focusAndShow() }
    // Only the first server's key matters for focus. Later servers appearing behind it do not
    // restart the effect below.
    val firstServer = state.servers.firstOrNull()?.key
    // Until a server is discovered, initial focus belongs to the Add-server card.
    val awaitingFirst = remember { mutableStateOf(firstServer == null) }
    // Focus moves to the first discovered server only once. After the flag is cleared, a change of
    // the head of the list does not take focus away from the user.
    LaunchedEffect(firstServer) {
        if (firstServer != null && awaitingFirst.value) {
            awaitingFirst.value = false
            focus.request(firstServer)
        }
    }

    // The subtitle counts all discovered servers, even those that get no card.
    Title("Выберите сервер", subtitle = {
        BasicText(
            if (state.servers.isEmpty()) "Ищем серверы в сети…" else "Найдено: ${state.servers.size}",
            style = AppType.Body.copy(color = AppColors.TextMuted, fontSize = 12.sp),
        )
    })
    Column(Modifier.fillMaxWidth().padding(top = 210.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // At most three server cards are drawn before the add card. With five servers found,
            // the subtitle reads 5 but only the first three appear.
            state.servers.take(3).forEachIndexed { i, server ->
                key(server.key) {
                    // The third argument is true only for the first card in the row.
                    ServerCard(server, onClick = { model.selectServer(server) }, modifier = Modifier.remembered(focus, server.key, i == 0))
                }
            }
            // The add card's third argument is true only while no server has been found.
            AddServerCard(onClick = model::openManual, modifier = Modifier.remembered(focus, "manual", state.servers.isEmpty()))
        }
        if (state.manualOpen) {
            Row(Modifier.padding(top = 30.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // The Go action on the keyboard calls connectManual with the same host value as
                // the button.
                TextInput(
                    host.value,
                    { host.value = it },
                    hostInput,
                    Modifier.width(360.dp).remembered(focus, "address", false),
                    "http://192.168.1.10:8096",
                    AppType.MonoMeta.copy(color = AppColors.Text, fontSize = 14.sp),
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                    onImeAction = { model.connectManual(host.value) },
                )
                // The label reads state.manualBusy, so it changes while a manual connect is in
                // progress.
                GradientButton(
                    text = if (state.manualBusy) "Подключение…" else "Подключиться",
                    onClick = { model.connectManual(host.value) },
                    modifier = Modifier.remembered(focus, "connect", false),
                )
            }
            // Copied to a local so the null check can smart-cast it before it is passed on.
            val manualError = state.manualError
            if (manualError != null) ErrorText(manualError, Modifier.padding(top = 12.dp))
        }
    }
}

@Composable
fun ProfileStep(state: LoginState, model: LoginViewModel, focus: ScreenFocus) {
    // The subtitle counts every profile, including a tile keyed "other".
    Title("Кто смотрит?", subtitle = {
        BasicText(
            "Профилей: ${state.profiles.size}",
            style = AppType.Body.copy(color = AppColors.TextMuted, fontSize = 12.sp),
        )
    })
    Column(Modifier.fillMaxWidth().padding(top = 210.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Initial focus lands on the first profile.
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // All profiles are drawn in one row with no limit, unlike the three-card cap on
            // servers.
            state.profiles.forEachIndexed { i, profile ->
                key(profile.key) {
                    ProfileTile(
                        profile,
                        onClick = { model.selectProfile(profile) },
                        modifier = Modifier.remembered(focus, profile.key, i == 0),
                    )
                }
            }
        }
        // Copied to a local for the same smart-cast reason as manualError.
        val profileError = state.profileError
        if (profileError != null) ErrorText(profileError, Modifier.padding(top = 16.dp))
    }
}

/**
 * A 120 dp wide focusable tile. Like AddServerCard, it fills its background only while focused.
 */
@Composable
fun ProfileTile(profile: ProfileModel, onClick: () -> Unit, modifier: Modifier) {
    var focused by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier
            .focusCard(FocusStyle(1.06f, 12.dp, 1.dp))
            .width(120.dp)
            .onFocusChanged { focused = it.isFocused }
            .then(if (focused) Modifier.background(Color(0xFF171A2A), RoundedCornerShape(12.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A profile keyed "other" gets a dashed circle with a plus instead of an avatar. The 45 dp
        // radius is half of the 90 dp box, so the dashed border forms a full circle.
        if (profile.key == "other") {
            Box(Modifier.size(90.dp).dashedBorder(Color(0xFF4A4F68), 45.dp), contentAlignment = Alignment.Center) {
                Icon(AppIcon.Plus, AppColors.TextMuted, Modifier.size(30.dp), 1.8.dp)
            }
        } else {
            Avatar(
                profile.name,
                profile.avatarSeed,
                90.dp,
                AppType.Display.copy(fontSize = 38.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.em),
            )
        }
        Spacer(Modifier.height(9.dp))
        // Long names are cut to one line with an ellipsis inside the 120 dp tile width.
        BasicText(
            profile.name,
            style = AppType.Display.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.em),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(5.dp))
        // The note has no overflow argument, so a long note is clipped rather than ellipsised.
        BasicText(profile.note, style = AppType.MonoCaption.copy(fontSize = 9.5.sp), maxLines = 1)
    }
}

/**
 * The QR image sits in a 160 dp box with 11 dp padding, which leaves 138 dp for the bitmap. The
 * typed code and steps are on the right, and a waiting status row is at the bottom.
 */
@Composable
fun QuickConnectCode(code: QuickConnectState.Code) {
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(160.dp).background(Color(0xFFF3F1FF), RoundedCornerShape(10.dp)).padding(11.dp)) {
                Image(BitmapPainter(code.qr), "QR-код для входа", Modifier.fillMaxSize())
            }
            Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                Instruction(1, "Наведите камеру телефона на QR-код")
                Instruction(2, "Или откройте Jellyfin → Quick Connect и введите код")
                // No soft wrap and one line keep the 30 sp code on a single line, with its letters
                // spread apart.
                BasicText(
                    code.code,
                    Modifier.padding(top = 3.dp),
                    style = AppType.MonoMeta.copy(
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.14.em,
                    ),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The status row is aligned to the bottom of the panel body.
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(AppColors.Green, true)
            // weight(1f) lets the text take up the free width, which pushes the countdown to the
            // right edge.
            BasicText(
                "Ждём подтверждения",
                Modifier.weight(1f),
                style = AppType.Body.copy(color = AppColors.TextMuted, fontSize = 11.sp),
            )
            Countdown(code.expiresAt)
        }
    }
}

/**
 * A focus target around the quick-connect panel. The empty clickable makes the Box clickable, and
 * the focus flag it tracks drives the panel's active border.
 */
@Composable
fun QuickConnectPanel(state: QuickConnectState, modifier: Modifier) {
    // Saved so the border state survives recreation, although it is updated again from focus
    // events.
    var focused by rememberSaveable { mutableStateOf(false) }
    Box(
        modifier
            .focusCard(
                FocusStyle(1f, 12.dp, 1.5.dp, glows = listOf(FocusStyle.Glow(40.dp, 0.dp, Color(0x737C5CFF)))),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = {}),
    ) {
        Panel("БЫСТРЫЙ ВХОД С ТЕЛЕФОНА", AppColors.Pink, focused) {
            // Any state other than Code, whatever its type, shows the "fetching code" message.
            when (state) {
                is QuickConnectState.Code -> QuickConnectCode(state)
                else -> PanelMessage("Получаем код…")
            }
        }
    }
}

/**
 * A fixed 230×140 dp card with a header strip showing where the server is, plus status, name,
 * address and an optional version.
 */
@Composable
fun ServerCard(server: ServerCardModel, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier
            .focusCard(FocusStyle(1.04f, 10.dp, 1.dp))
            .width(230.dp)
            .height(140.dp)
            .background(AppColors.Surface, shape)
            .border(0.5.dp, Color(0xFF262A3A), shape)
            .clickable(onClick = onClick),
    ) {
        Row(
            Modifier.fillMaxWidth().height(26.dp)
                .background(Color(0xFF181B27), RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .padding(horizontal = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a where value of exactly "LAN" gets the blue dot; any other value gets pink.
            StatusDot(if (server.where == "LAN") AppColors.Blue else AppColors.Pink, false)
            BasicText(
                "СЕРВЕР · " + server.where,
                Modifier.weight(1f),
                style = AppType.MonoCaption.copy(color = AppColors.TextMuted, letterSpacing = 0.1.em),
            )
            // Busy takes priority over ping. While connecting, the ping is hidden even when it is
            // known.
            val ping = server.ping
            if (server.busy) {
                BasicText("подключение…", style = AppType.MonoCaption.copy(color = AppColors.Accent))
            } else if (ping != null) {
                BasicText(ping, style = AppType.MonoCaption.copy(color = AppColors.Green))
            }
        }
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF232637), RectangleShape))
        Column(Modifier.padding(horizontal = 12.dp, vertical = 13.dp).fillMaxSize()) {
            BasicText(
                server.name,
                style = AppType.Display.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.em),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(5.dp))
            BasicText(
                server.address,
                style = AppType.MonoMeta.copy(color = AppColors.TextMuted, fontSize = 11.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weighted spacer takes the leftover height, which pins the version line to the
            // bottom of the card.
            Spacer(Modifier.weight(1f))
            // Copied to a local so the null check can smart-cast it for the string template.
            val version = server.version
            if (version != null) {
                BasicText(
                    "Jellyfin $version",
                    style = AppType.MonoCaption.copy(color = Color(0xFF6F7592), fontSize = 9.5.sp),
                )
            }
        }
    }
}

@Composable
fun LoginStepContent(state: LoginState, model: LoginViewModel, focus: ScreenFocus) {
    // Re-keyed on the prefilled user so a new prefill replaces the typed name.
    val username = rememberSaveable(state.prefillUser) { mutableStateOf(state.prefillUser) }
    // Not keyed on the prefill, so a new prefilled user replaces the name but keeps the typed
    // password.
    val password = rememberSaveable { mutableStateOf("") }
    val usernameInput = rememberTextInputState()
    val passwordInput = rememberTextInputState()
    // Reads the holders' values at call time, so the remembered lambda always submits the latest
    // typed text. Enter in the password field and the button share it.
    val submit = remember(model, username, password) { { model.submitLogin(username.value, password.value) } }

    // A top offset of 85 instead of Title's default 110 leaves room for the two 320 dp panels
    // starting at 150 dp.
    Title("Вход в аккаунт", top = 85)

    Row(Modifier.padding(start = 60.dp, top = 150.dp), verticalAlignment = Alignment.CenterVertically) {
        // The quick-connect panel's third argument is true. focusProperties makes the right
        // direction from the panel go to the username field's frame rather than whatever lies next
        // to it in layout order.
        QuickConnectPanel(
            state.quickConnect,
            Modifier.remembered(focus, "qc", true).focusProperties { right = usernameInput.frame },
        )
        BasicText(
            "или",
            Modifier.width(60.dp),
            style = AppType.MonoMeta.copy(color = Color(0xFF6F7592), fontSize = 11.sp, textAlign = TextAlign.Center),
        )
        // active is always false here, so the password panel keeps the plain border.
        Panel("ПАРОЛЬ", Color(0xFFB39DDB), false) {
            Column(Modifier.padding(horizontal = 17.dp, vertical = 18.dp)) {
                FieldLabel("Пользователь")
                // The Next action switches editing to the password field, so the move does not
                // depend on the keyboard's own focus search.
                TextInput(
                    username.value,
                    { username.value = it },
                    usernameInput,
                    Modifier.fillMaxWidth().remembered(focus, "username", false),
                    "",
                    AppType.MonoMeta.copy(color = AppColors.Text, fontSize = 14.sp),
                    imeAction = ImeAction.Next,
                    onImeAction = { passwordInput.editing = true },
                )
                Spacer(Modifier.height(12.dp))
                FieldLabel("Пароль")
                TextInput(
                    password.value,
                    { password.value = it },
                    passwordInput,
                    Modifier.fillMaxWidth().remembered(focus, "password", false),
                    "",
                    AppType.MonoMeta.copy(color = AppColors.Text, fontSize = 14.sp),
                    isPassword = true,
                    imeAction = ImeAction.Done,
                    onImeAction = submit,
                )
                Spacer(Modifier.height(16.dp))
                // Both Enter in the password field and this button call the same submit lambda.
                GradientButton(
                    text = "Войти",
                    onClick = submit,
                    modifier = Modifier.remembered(focus, "next", false),
                )
                // Copied to a local for the smart cast before it is shown.
                val loginError = state.loginError
                if (loginError != null) ErrorText(loginError, Modifier.padding(top = 10.dp))
            }
        }
    }
}

/**
 * Relies on LoginStep's ordinal lining up with the three labels in order, so a new step or a
 * reordered step needs a matching label here.
 */
@Composable
fun StepChain(current: LoginStep, modifier: Modifier) {
    val steps = listOf("Сервер", "Профиль", "Вход")
    val index = current.ordinal
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        steps.forEachIndexed { i, name ->
            if (i > 0) {
                Spacer(
                    Modifier.width(20.dp).height(1.dp)
                        .background(if (i <= index) AppColors.Accent else Color(0xFF262A3A), RectangleShape),
                )
            }
            Row(
                Modifier.background(AppColors.Surface, RoundedCornerShape(5.dp))
                    .border(0.5.dp, if (i == index) AppColors.SelectedBorder else Color(0xFF262A3A), RoundedCornerShape(5.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Dot colour by position: earlier steps are green, the current step is accent, and
                // later steps are grey. On Profile that gives green, accent, grey.
                Spacer(
                    Modifier.size(5.dp).background(
                        when {
                            i < index -> AppColors.Green
                            i == index -> AppColors.Accent
                            else -> Color(0xFF33384D)
                        },
                        CircleShape,
                    ),
                )
                // Labels up to and including the current step use the main text colour; later
                // steps are dimmed.
                BasicText(
                    name,
                    style = AppType.MonoMeta.copy(
                        color = if (i <= index) AppColors.Text else Color(0xFF6F7592),
                        fontSize = 9.sp,
                        letterSpacing = 0.08.em,
                    ),
                )
            }
        }
    }
}

/**
 * top is a plain Int converted to dp. The subtitle defaults to an empty slot, which leaves only
 * the 10 dp spacer below the title.
 */
@Composable
fun Title(text: String, subtitle: @Composable () -> Unit = {}, top: Int = 110) {
    Column(Modifier.fillMaxWidth().padding(top = top.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        BasicText(text, style = AppType.Display.copy(fontSize = 32.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(10.dp))
        subtitle()
    }
}

/** Переводит фокус на элемент [key], как только он получит запросчик. */
private suspend fun ScreenFocus.request(key: String) {
    // The key is stored before the frame waits, so it stays recorded even if the coroutine is
    // cancelled while waiting.
    lastKey = key
    // The element takes the requester on the next composition; a failed request is ignored.
    withFrameNanos { }
    withFrameNanos { }
    // requester is read after both frames, so the call uses whatever requester the ScreenFocus
    // holds at that moment.
    runCatching { requester.requestFocus() }
}

/** Фокус в поле ввода и клавиатура: TextInput делает это, когда начинается редактирование. */
private fun TextInputState.focusAndShow() {
    // Setting this flag is the whole action. ServerStep calls it from its effect when the manual
    // row opens.
    editing = true
}
