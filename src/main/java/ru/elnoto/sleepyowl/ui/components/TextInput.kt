package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.elnoto.sleepyowl.ui.theme.AppColors

/**
 * Optional [KeyboardLift] used to raise the content above the on-screen keyboard while a field
 * is being edited.
 */
val LocalKeyboardLift = staticCompositionLocalOf<KeyboardLift?> { null }

/** On-focus card style for the text input frame. */
val InputFocus = FocusStyle(
    scale = 1f,
    corner = 8.dp,
    ring = 1.5.dp,
    ringColor = Color(0x59A594FF),
    glows = listOf(FocusStyle.Glow(blur = 15.dp, spread = 0.dp, color = Color(0x597C5CFF))),
)

/**
 * Single-line text input drawn as a focusable frame. OK on the frame starts editing in the inner
 * text field; Back or D-pad ↑/↓ stops editing and hides the keyboard.
 */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    state: TextInputState,
    modifier: Modifier,
    placeholder: String,
    textStyle: TextStyle,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val lift = LocalKeyboardLift.current
    val density = LocalDensity.current
    val imeInsetsBottom = WindowInsets.ime.getBottom(density)

    val cardFocused = remember { mutableStateOf(false) }
    // Set when Back stops editing on key-down, so the matching key-up is consumed here.
    var swallowBackUp by remember { mutableStateOf(false) }
    val fieldFrameShape = RoundedCornerShape(8.dp)
    // Last known position of the frame, used to compute the keyboard lift.
    val pillCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Offset reset by the previous effect's dispose; the frame's last position still includes it.
    var clearedLift by remember { mutableStateOf(0f) }

    // While editing, shift the content so the frame ends 12dp above the keyboard top (or above
    // 54% of the root height when no IME inset is reported). The offset is reset on dispose.
    if (lift != null) {
        // Keyed on the inset so the lift follows the keyboard as it appears, using the 54%
        // estimate until an inset is reported.
        DisposableEffect(state.editing, imeInsetsBottom) {
            val editing = state.editing
            val coords = pillCoords.value
            val priorLift = clearedLift
            clearedLift = 0f
            // No lift before the first layout or once the frame is detached.
            if (editing && coords != null && coords.isAttached) {
                val rootHeight = coords.findRootCoordinates().size.height
                val keyboardTop = if (imeInsetsBottom > 0) rootHeight - imeInsetsBottom
                else (rootHeight * 0.54f).toInt()
                val pillFrameTop = coords.localToRoot(Offset.Zero).y
                // The frame's root position already includes the current lift. Adding that lift
                // back gives the unlifted bottom, so recomputing never stacks shifts. For example,
                // with a root of 1000px, an IME inset of 400 (top 600), a frame top of 700, a
                // height of 42 and 12dp equal to 24px, delta = 24 + 742 − 600 = 166.
                val pillFrameBottom = priorLift + lift.offset + pillFrameTop + coords.size.height
                val delta = with(density) { 12.dp.toPx() } + pillFrameBottom - keyboardTop
                // Clamped at zero so a frame already clear of the keyboard is never pushed down.
                lift.offset = if (delta < 0f) 0f else delta
            }
            onDispose {
                // Captured editing value: only an effect that ran while editing resets the offset.
                // An inset change while editing resets and then recomputes.
                if (editing) {
                    clearedLift = lift.offset
                    lift.offset = 0f
                }
            }
        }
    }

    // When editing starts, move focus into the inner field and show the keyboard.
    LaunchedEffect(state.editing) {
        if (state.editing) {
            // requestFocus throws if the requester is not attached yet, so a failure is ignored
            // rather than crashing.
            runCatching { state.field.requestFocus() }
            keyboard?.show()
        }
    }

    // Leaves editing: hides the keyboard and returns focus to the frame.
    fun stopEditing() {
        keyboard?.hide()
        state.editing = false
        runCatching { state.frame.requestFocus() }
    }

    // Frame: 42dp high, 8dp corners and a 0.5dp border that takes the accent colour on focus.
    val cardFocusModifier = modifier
        .onGloballyPositioned(remember { { c: LayoutCoordinates -> pillCoords.value = c } })
        .focusRequester(state.frame)
        .focusCard(InputFocus)
        .height(42.dp)
        .background(Color(0xFF0D0F16), fieldFrameShape)
        .border(
            width = 0.5.dp,
            color = if (cardFocused.value) AppColors.Accent else Color(0xFF2C3044),
            shape = fieldFrameShape,
        )
        .onFocusChanged(remember { { fs: FocusState -> cardFocused.value = fs.isFocused } })
        .clickable(onClick = { state.editing = true })
        .padding(horizontal = 12.dp, vertical = 0.dp)

    Box(
        modifier = cardFocusModifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder sits under the field and shows only while the value is empty.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            BasicText(
                text = placeholder,
                style = textStyle.copy(color = AppColors.TextFaint),
            )
        }

        val innerTextFieldBrush = SolidColor(AppColors.Accent)
        val visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
        // Password mode overrides the requested keyboard type.
        val effectiveKeyboardType = if (isPassword) KeyboardType.Password else keyboardType
        val keyboardOptions = KeyboardOptions(
            keyboardType = effectiveKeyboardType,
            imeAction = imeAction,
        )

        // The caller's handler runs before editing ends. Every IME action is handled the same way.
        val onKeyboardAction: KeyboardActionScope.() -> Unit = {
            onImeAction()
            stopEditing()
        }
        val keyboardActions = KeyboardActions(
            onDone = onKeyboardAction,
            onGo = onKeyboardAction,
            onNext = onKeyboardAction,
            onPrevious = onKeyboardAction,
            onSearch = onKeyboardAction,
            onSend = onKeyboardAction,
        )

        val innerTextInput = Modifier
            .fillMaxWidth()
            .focusRequester(state.field)
            .focusProperties { canFocus = state.editing }
            .onFocusChanged { fs -> if (!fs.isFocused && state.editing) state.editing = false }
            .onPreviewKeyEvent { event ->
                val nativeKey = event.nativeKeyEvent.keyCode
                val ke = Key(nativeKey)
                when {
                    // The key-up that follows a Back key-down which ended editing is eaten here.
                    // Otherwise it would go on to the frame and outer handlers and could be
                    // treated as a second Back.
                    ke == Key.Back && event.type == KeyEventType.KeyUp && swallowBackUp -> {
                        swallowBackUp = false
                        true
                    }
                    // Only key-down acts. Other key-ups, and keys other than Back and ↑/↓, pass
                    // through to the text field.
                    event.type == KeyEventType.KeyDown -> {
                        when {
                            ke == Key.Back -> {
                                swallowBackUp = true
                                stopEditing()
                                true
                            }
                            ke == Key.DirectionDown || ke == Key.DirectionUp -> {
                                // D-pad ↓/↑ leaves editing and moves focus to the adjacent item.
                                stopEditing()
                                val dir = if (ke == Key.DirectionDown) FocusDirection.Down else FocusDirection.Up
                                // stopEditing has already asked for focus on the frame, so the
                                // move starts from the frame's position.
                                focusManager.moveFocus(dir)
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = innerTextInput,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = innerTextFieldBrush,
        )
    }
}

/** Remembers a [TextInputState] for a [TextInput]. */
@Composable
fun rememberTextInputState(): TextInputState {
    // Not keyed, so the same state lasts across recompositions until this call leaves the
    // composition.
    return remember {
        TextInputState()
    }
}
