/*
 * A single two-argument function that picks one of thirteen bodies by classId and runs it with the
 * two captured values and its own arguments. Several bodies only re-run one composable with the
 * captured arguments. Others compose the text context menu dropdown, build the menu's items from
 * the current text selection, handle a semantics node that appears, lay out the login screen, or
 * draw a back button. Every body returns Unit, so callers get nothing back. The casts in each
 * branch assume the arguments match that classId; a mismatch throws ClassCastException.
 */
package androidx.compose.animation.core

import _COROUTINE.ArtificialStackFrames

import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.layout.FlowRowOverflow
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.text.contextmenu.ProcessTextApi23Impl
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuTextClassificationItem
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.internal.TextContextMenuHelperApi28
import androidx.compose.foundation.text.contextmenu.provider.`BasicTextContextMenuProvider$SessionImpl`
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt
import androidx.compose.foundation.text.selection.TextClassificationResult
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotStateKt__DerivedStateKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.compose.ui.platform.SemanticsNodeCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.tracing.Trace

import kotlin.UnsignedKt
import kotlin.collections.MapsKt__MapsKt
import kotlin.io.CloseableKt

import kotlinx.coroutines.CoroutineScope

import ru.elnoto.sleepyowl.ui.BrowseScreensLambda0
import ru.elnoto.sleepyowl.ui.components.ButtonsKt
import ru.elnoto.sleepyowl.ui.details.DetailsScreenActionsLambda
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.ScreenFocusKt
import ru.elnoto.sleepyowl.ui.login.LoginScreenKt
import ru.elnoto.sleepyowl.ui.login.LoginState
import ru.elnoto.sleepyowl.ui.login.LoginStep
import ru.elnoto.sleepyowl.ui.login.LoginViewModel
import ru.elnoto.sleepyowl.ui.login.QuickConnectState
import ru.elnoto.sleepyowl.ui.player.PlayerUiState
import ru.elnoto.sleepyowl.ui.theme.AppType

// The Int constructor argument is accepted but ignored.
class TransitionLambda2(
    @JvmField val classId: Byte,
    unused: Int,
    @JvmField val captured0: Any?,
    @JvmField val captured1: Any?
) : Function2<Any?, Any?, Any?> {
    /**
     * Takes the captured values first and the id last, and passes 0 for the ignored Int.
     */
    constructor(captured0: Any?, captured1: Any?, classId: Byte) : this(classId, 0, captured0, captured1)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val pIndex = when (classId.toInt()) {
            // Branches 0, 1, 3, 4, 5, 8, 9 and 11 share this shape: they ignore p2 and call the
            // composable again with the captured values and the composer in p1, passing the flags
            // from Updater.updateChangedFlags.
            0 -> {
                (captured0 as TransitionInstance).`animateTo$animation_core`(
                    captured1,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            1 -> {
                (captured0 as ContextMenuScope).`Content$foundation`(
                    captured1 as ContextMenuColors,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            2 -> {
                val blockHash = captured0 as TextContextMenuDataProvider
                val session = captured1 as `BasicTextContextMenuProvider$SessionImpl`
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The body runs only when shouldExecute allows it, judged from the low bits of the
                // changed flags. Otherwise skipToGroupEnd moves past the group, so the composer's
                // group structure stays in step.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val providerChanged = composer.changed(blockHash)
                    var value = composer.rememberedValue()
                    // A new derived state is built only when the provider differs from the
                    // remembered one or nothing has been remembered yet, so the same State is kept
                    // across recompositions.
                    if (providerChanged || value === `Composer$Companion`.Empty) {
                        // The derived state reads data() from the provider, so the dropdown sees
                        // the provider's current menu data through a State.
                        value = SnapshotStateKt__DerivedStateKt.derivedStateOf(
                            DetailsScreenActionsLambda(
                                0,
                                blockHash,
                                TextContextMenuDataProvider::class.java,
                                "data",
                                "data()Landroidx/compose/foundation/text/contextmenu/data/TextContextMenuData;",
                                0,
                                1.toByte()
                            )
                        )
                        composer.updateRememberedValue(value)
                    }
                    DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(
                        session,
                        (value as State<*>).value as TextContextMenuData,
                        composer,
                        0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            3 -> {
                DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(
                    captured0 as `BasicTextContextMenuProvider$SessionImpl`,
                    captured1 as TextContextMenuData,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            4 -> {
                (captured0 as TextContextMenuHelperApi28).IconBox(
                    captured1 as Drawable,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(49)
                )
                Unit
            }
            5 -> {
                ArtificialStackFrames.SimpleLayout(
                    captured0 as Modifier,
                    captured1 as ComposableLambdaImpl,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(49)
                )
                Unit
            }
            6 -> {
                // Fills the context menu builder in p1 for a text field, using the Context in p2
                // and the field's transformed text and selection.
                val manager = captured0 as TextFieldSelectionManager
                val selectionBehaviourCapture = captured1 as CoroutineScope
                val menuBuilder = p1 as TextContextMenuBuilderScope
                val context = p2 as Context
                val isEditable = manager.editable
                val text = manager.`getTransformedText$foundation`()?.text
                // With no latest selection, selection stays null, and only processTextFunc runs
                // further down.
                val selection = manager.latestSelection?.let { it ->
                    val selectionWithOriginalOffsets = it.packedValue
                    val offsetMapping = manager.offsetMapping
                    // The packed selection keeps its start in the upper 32 bits and its end in the
                    // lower 32 bits. For example, start 3 and end 7 pack as (3L shl 32) or 7, and
                    // both are mapped from original to transformed offsets.
                    val transformedStart = offsetMapping.originalToTransformed(
                        selectionWithOriginalOffsets.shr(32).toInt()
                    )
                    val transformedEnd = offsetMapping.originalToTransformed(
                        (selectionWithOriginalOffsets and 0xFFFFFFFFL).toInt()
                    )
                    TextRange(CloseableKt.TextRange(transformedStart, transformedEnd))
                }
                val selectionBehaviors = manager.platformSelectionBehaviors
                // processTextFunc runs exactly once on every path through this branch. It always
                // runs after any classification item and before the process-text items.
                val processTextFunc = BrowseScreensLambda0(
                    manager,
                    selectionBehaviourCapture,
                    context,
                    7.toByte()
                )

                val coroutineContext = PlatformSelectionBehaviors_androidKt.LocalTextClassifierCoroutineContext
                // The classification items need API 28 or later, non-null text and selection, and
                // behaviors of type PlatformSelectionBehaviorsImpl.
                if (Build.VERSION.SDK_INT >= 28 && text != null && selection != null &&
                    selectionBehaviors != null && selectionBehaviors is PlatformSelectionBehaviorsImpl) {

                    val textClassify = selectionBehaviors as PlatformSelectionBehaviorsImpl
                    val selectionKey = selection.packedValue
                    val menuKey = textClassify.AssistantItemKey
                    val mutex = textClassify.mutex
                    // tryLock does not wait. If the mutex is held, no cached result is used for
                    // this menu. A cached result counts only if its selection and text both equal
                    // the current ones.
                    val classificationResult = if (mutex.tryLock()) {
                        val classificationResult =
                            (textClassify.`textClassificationResult$delegate`.value as TextClassificationResult?).let { it ->
                                if (it == null || !TextRange.equals_impl0(selectionKey, it.selection) || (text != it.text)
                                )
                                null
                                else it
                            }
                        mutex.unlock(null)
                        classificationResult
                    } else {
                        null
                    }
                    classificationResult?.also { it ->
                        val icons = it.icons
                        val classification = it.textClassification
                        when {
                            // If the classification has actions, the first one becomes an item
                            // with index 0 and icon icons[0]. If not, an item with index -1 and
                            // the classification's own icon is added, but only when there is an
                            // icon or label and also an intent or click listener.
                            classification.actions.isNotEmpty() -> {
                                val item = TextContextMenuTextClassificationItem(
                                    menuKey,
                                    classification,
                                    0,
                                    icons[0] as Drawable?,
                                )
                                menuBuilder.components.add(item)
                            }
                            (classification.icon != null || !TextUtils.isEmpty(classification.label)) &&
                                    (classification.intent != null ||
                                            classification.onClickListener != null) -> {
                                val item = TextContextMenuTextClassificationItem(
                                    menuKey,
                                    classification,
                                    -1,
                                    classification.icon,
                                )
                                menuBuilder.components.add(item)
                            }
                        }
                        processTextFunc(menuBuilder)
                        val actions: List<RemoteAction> = classification.actions
                        val count = actions.size
                        var actionIndex = 0
                        // Actions from index 1 onward are added after processTextFunc's items, and
                        // index 0 is skipped because it is already in the menu. For example, with
                        // three actions, action 0 comes first and actions 1 and 2 follow the
                        // process-text items.
                        while (actionIndex < count) {
                            actions[actionIndex]
                            if (actionIndex > 0) {
                                val drawable = icons[actionIndex] as Drawable?
                                val item = TextContextMenuTextClassificationItem(
                                    menuKey,
                                    classification,
                                    actionIndex,
                                    drawable,
                                )
                                menuBuilder.components.add(item)
                            }
                            ++actionIndex
                        }
                    } ?: run {
                        processTextFunc(menuBuilder)
                    }

                    // Process-text items always come last on the classification path.
                    ProcessTextApi23Impl.addProcessedTextContextMenuItems_UAq72N0(
                        menuBuilder,
                        context,
                        isEditable,
                        text,
                        selection.packedValue,
                    )
                } else {
                    // Without a text classification only the default and process-text items are added.
                    processTextFunc(menuBuilder)
                    // Process-text items need both the text and the selection, so they are left
                    // out when either is null.
                    if (text != null && selection != null) {
                        ProcessTextApi23Impl.addProcessedTextContextMenuItems_UAq72N0(
                            menuBuilder,
                            context,
                            isEditable,
                            text,
                            selection.packedValue,
                        )
                    }
                }
                Unit
            }

            7 -> {
                val id = p1 as Int
                val node = p2 as SemanticsNode
                // This acts only on nodes whose id is not among the copied node's children. It
                // updates the capture buffers for the newly appeared node, then signals a bounds
                // update with a non-blocking trySend whose result is ignored.
                if (!(captured0 as SemanticsNodeCopy).children.contains(node.id)) {
                    (captured1 as AndroidContentCaptureManager).updateBuffersOnAppeared(id, node)
                    (captured1).boundsUpdateChannel.trySend_JP2dKIU(Unit)
                }
                Unit
            }
            8 -> {
                LoginScreenKt.StepChain(
                    captured0 as LoginStep,
                    captured1 as Modifier,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            9 -> {
                LoginScreenKt.QuickConnectPanel(
                    captured0 as QuickConnectState,
                    captured1 as Modifier,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            10 -> {
                val overflow = FlowRowOverflow.INSTANCE
                // Composes the login screen body inside a FlowRowOverflow scope, which is used
                // here only for its align modifier. The state's value is cast to LoginState each
                // time it is read.
                val root = captured0 as LoginViewModel
                val state = captured1 as MutableState<*>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    LoginScreenKt.Logo(
                        OffsetKt.`padding_qDBjuR0$default`(`Modifier$Companion`.`$$INSTANCE`, 60.0f, 29.0f, 0.0f, 0.0f, 12),
                        composer,
                        6
                    )
                    // The step indicator is aligned to the top end, with padding.
                    LoginScreenKt.StepChain(
                        (state.value as LoginState).step,
                        OffsetKt.`padding_qDBjuR0$default`(
                            overflow.align(`Alignment$Companion`.TopEnd),
                            0.0f,
                            35.0f,
                            60.0f,
                            0.0f,
                            9
                        ),
                        composer,
                        0
                    )
                    // Looks up the ScreenFocus for the current step in the view model's focus map.
                    val screenFocus =
                        MapsKt__MapsKt.getValue(
                            (state.value as LoginState).step,
                            root.focus
                        ) as ScreenFocus
                    // The movable group is keyed by the current step, so each step's content keeps
                    // its own identity in composition. The group is closed by the end call after
                    // Restore.
                    composer.startMovableGroup(1176797751, (state.value as LoginState).step)

                    when ((state.value as LoginState).step.ordinal) {
                        // Ordinals 0, 1 and 2 select the server, profile and login content, each
                        // inside its own replace group that is closed right after it.
                        0 -> {
                            composer.startReplaceGroup(1176800216)
                            LoginScreenKt.ServerStep(
                                (state.value as LoginState),
                                root,
                                screenFocus,
                                composer,
                                64,
                            )
                            composer.end(false)
                        }

                        1 -> {
                            composer.startReplaceGroup(1176802329)
                            LoginScreenKt.ProfileStep(
                                (state.value as LoginState),
                                root,
                                screenFocus,
                                composer,
                                64,
                            )
                            composer.end(false)
                        }

                        2 -> {
                            composer.startReplaceGroup(1176804414)
                            LoginScreenKt.LoginStepContent(
                                (state.value as LoginState),
                                root,
                                screenFocus,
                                composer,
                                64,
                            )
                            composer.end(false)
                        }

                        else -> {
                            // An empty group is opened and closed before throwing, so the start
                            // and end calls stay paired.
                            composer.startReplaceGroup(1176798631)
                            composer.end(false)
                            throw NoWhenBranchMatchedException()
                        }
                    }
                    // Focus is restored for the step's ScreenFocus after its content, still inside
                    // the movable group.
                    ScreenFocusKt.Restore(
                        screenFocus,
                        true,
                        composer,
                        48,
                    )
                    composer.end(false)
                    // Picks the hint line for each step, using the same ordinals as the content
                    // switch above.
                    val text = when ((state.value as LoginState).step.ordinal) {
                        0 -> "OK — подключиться · серверы находятся автоматически"
                        1 -> "Назад — сменить сервер"
                        2 -> "Вход с телефона подтвердится автоматически · Назад — вернуться"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // The hint is drawn at the bottom center, padded from the bottom, in a copy of
                    // AppType.MonoCount at 10 sp.
                    UnsignedKt.BasicText_RWo7tUw(
                        text,
                        OffsetKt.`padding_qDBjuR0$default`(
                            overflow.align(`Alignment$Companion`.BottomCenter),
                            0.0f,
                            0.0f,
                            0.0f,
                            24.0f,
                            7
                        ),
                        TextStyle.`copy_p1EtxEg$default`(
                            AppType.MonoCount,
                            0L,
                            Trace.getSp(10),
                            null,
                            null,
                            0L,
                            null,
                            0,
                            0L,
                            16777213
                        ),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        0,
                        1016,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            11 -> {
                val function = captured0 as Function0<Unit>
                val state = captured1 as LoginViewModel
                val p1 = p1 as GapComposer
                LoginScreenKt.LoginScreen(
                    function,
                    state,
                    p1,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            else -> {
                // Every classId not matched above lands here, including negative values.
                val function = captured0 as Function0<Unit>
                val state = captured1 as PlayerUiState
                val p1 = p1 as GapComposer
                if (p1.shouldExecute(
                                (p2 as Int) and 1,
                                (p2 and 3) != 2
                            )
                ) {
                    // The back button's focus requester comes from the UI state's errorButton, so
                    // that state can move focus to it.
                    ButtonsKt.SecondaryButton(
                        "Назад",
                        function,
                        FocusRestorerKt.focusRequester(`Modifier$Companion`.`$$INSTANCE`, state.errorButton),
                        p1,
                        6,
                    )
                } else {
                    p1.skipToGroupEnd()
                }
                Unit
            }
        }
        return pIndex
    }
}
