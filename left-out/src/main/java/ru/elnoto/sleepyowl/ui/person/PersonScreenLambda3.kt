/*
 * Bundles five unrelated lambda bodies into one Function1, and classId picks which one runs: 0
 * fills a lazy grid with a header and poster cards for the person screen, 1 folds queued
 * mouse-wheel deltas into a scroll accumulator, 2 draws a text field's blinking cursor, 3 fills an
 * IME request, and any other id attaches a popup window. Each body reads its captured values back
 * from the five slots by position and casts them. Whoever builds an instance must therefore store
 * the values in the order the matching branch expects. The single invoke argument is that lambda's
 * own parameter.
 */
package ru.elnoto.sleepyowl.ui.person

import _COROUTINE.ArtificialStackFrames
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic.MouseWheelScrollDelta
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.DepthSortedSetKt
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import kotlin.jvm.internal.Ref
import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda0`
import ru.elnoto.sleepyowl.ui.BrowseScreensLambda0
import ru.elnoto.sleepyowl.ui.BrowseScreensLambda2
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.CardsKt
import ru.elnoto.sleepyowl.ui.components.GridKt
import ru.elnoto.sleepyowl.ui.components.ScrollingKt
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.ScreenFocusKt

/**
 * One function object shared by several lambdas: [classId] picks the body that runs,
 * the five slots hold the values that body captured.
 */
class PersonScreenLambda3(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val classId: Byte,
) : Function1<Any?, Any?> {

    /**
     * Stores onImeActionPerformed in the third slot and options in the fourth, so the slot order
     * differs from the parameter order; branch 3 reads them back in that slot order, and the id is
     * fixed at 3.
     */
    constructor(
        value: TextFieldValue,
        adapter: AndroidLegacyPlatformTextInputServiceAdapter,
        options: ImeOptions,
        onEditCommand: BrowseScreensLambda0,
        onImeActionPerformed: Function1<*, *>,
    ) : this(value, adapter, onImeActionPerformed, options, onEditCommand, 3.toByte())

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        // Any classId other than 0 to 3 falls into the popup branch, so a new body needs its own
        // case ahead of else.
        when (classId.toInt()) {
            0 -> {
                val state = first as MutableState<*>
                val vm = second as PersonViewModel
                val onItemClick = third as Function1<Any?, Any?>
                val anchoredScroll = fourth as AnchoredScroll
                val uiFocus = fifth as ScreenFocus
                val content = obj as LazyGridIntervalContent
                // The header entry is added before the poster interval, so it precedes every
                // poster in the grid.
                val header = `StringsKt__StringsKt$$ExternalSyntheticLambda0`(state, 13.toByte())
                GridKt.fullItem(content, "header", "header", ComposableLambdaImpl(-1966007653, true, header))
                // The list and its size are read once, when the grid content is built, so the item
                // count stays fixed for this pass while item bodies index into the same list.
                val items = (state.value as PersonState).items
                val itemKey = BrowseScreensLambda2(22.toByte())
                val itemContentType = BrowseScreensLambda2(23.toByte())
                val size = items.size
                val key = `Latch$await$2$2`(itemKey, items, 6.toByte())
                val contentType = `Latch$await$2$2`(itemContentType, items, 7.toByte())
                val itemContent = object : Function4<Any?, Any?, Any?, Any?, Any?> {
                    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Any? {
                        val itemScope = obj as LazyGridItemScopeImpl
                        val index = (obj2 as Number).toInt()
                        val composer = obj3 as GapComposer
                        val changed = (obj4 as Number).toInt()
                        // Bits 1 and 2 of changed describe itemScope; when the caller gave no
                        // information (both bits 0), the composer is asked, and 4 marks it
                        // changed, 2 unchanged.
                        var dirty = if ((changed and 6) == 0) {
                            (if (composer.changed(itemScope)) 4 else 2) or changed
                        } else {
                            changed
                        }
                        // Bits 4 and 5 do the same for index: 32 means changed, 16 unchanged.
                        if ((changed and 0x30) == 0) {
                            dirty = dirty or (if (composer.changed(index)) 32 else 16)
                        }
                        // The second argument is false only when dirty and 0x93 equals 146. For
                        // example, with changed = 0 and both arguments unchanged, dirty = 2 or 16
                        // = 18, and 18 and 0x93 = 18, not 146, so the body still runs.
                        if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                            // index lies below size because the interval was registered with
                            // exactly size entries.
                            val poster = items[index]
                            // This group must be closed by composer.end further down on the same
                            // path, or the composer's group stack is left unbalanced.
                            composer.startReplaceGroup(186144)
                            // The cached click handler is rebuilt when the view model instance,
                            // the poster or the callback changes; otherwise the remembered one is
                            // reused.
                            val invalid = composer.changedInstance(vm) or composer.changed(poster) or
                                composer.changed(onItemClick)
                            // On first composition nothing is stored yet, so the composer returns
                            // Empty and forces a new handler.
                            var onClick = composer.rememberedValue()
                            if (invalid || onClick === Composer.Companion.Empty) {
                                // The target screen is looked up when the card is clicked, not
                                // during composition, so later changes to vm.targets are seen.
                                onClick = {
                                    val screen = vm.targets[poster.key] as Screen?
                                    if (screen != null) {
                                        // A poster key with no Screen in vm.targets makes the
                                        // click do nothing.
                                        onItemClick.invoke(screen)
                                    }
                                }
                                composer.updateRememberedValue(onClick)
                            }
                            // Bottom padding of 18, with mask 7 leaving the other three sides at
                            // their defaults, then the row is tied to the shared anchoredScroll.
                            val modifier = ScrollingKt.anchoredRow(
                                OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 0.0f, 0.0f, 18.0f, 7),
                                anchoredScroll,
                            )
                            // isFirst below compares by identity (===), so an equal but distinct
                            // object does not count as first; first() cannot throw here because
                            // the list holds at least the item being drawn.
                            val posterKey = poster.key
                            // The first poster of the list is the one focused initially.
                            val isFirst = poster === (state.value as PersonState).items.first()
                            CardsKt.PosterCard(
                                poster,
                                onClick as () -> Unit,
                                ScreenFocusKt.remembered(modifier, uiFocus, posterKey, isFirst),
                                composer,
                                0,
                            )
                            composer.end(false)
                        } else {
                            // A skipped item keeps the output of its previous composition.
                            composer.skipToGroupEnd()
                        }
                        return Unit
                    }
                }
                content.`items$1`(size, key, contentType, ComposableLambdaImpl(-1117249557, true, itemContent))
                return Unit
            }
            1 -> {
                val logic = first as MouseWheelScrollingLogic
                val additionalDelta = second as Ref.ObjectRef<MouseWheelScrollDelta>
                val accumulator = third as Ref.FloatRef
                val scrollingLogic = fourth as ScrollingLogic
                val hasProcessedAny = fifth as Ref.BooleanRef
                val value = obj as Float
                // Drains everything pending on the channel into one delta; null means nothing was
                // queued, and the branch then reports false.
                val delta = MouseWheelScrollingLogic.sumOrNull(logic.channel)
                if (delta != null) {
                    val velocityTracker = logic.velocityTracker
                    val timeMillis = delta.timeMillis
                    val deltaValue = delta.value
                    // The packed delta holds x in the high and y in the low 32 bits.
                    (velocityTracker.mCallback as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue shr 32).toInt()))
                    (velocityTracker.mExecutor as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue and 0xffffffffL).toInt()))
                    // additionalDelta keeps a running total across calls, so the accumulator
                    // reflects every delta seen so far, not just this batch.
                    val sum = additionalDelta.element.plus(delta)
                    additionalDelta.element = sum
                    // The total is first reversed if the scrolling logic asks for it, then reduced
                    // to one axis.
                    accumulator.element = scrollingLogic.toSingleAxisDeltaFromAngle_k_4lQ0M(
                        scrollingLogic.reverseIfNeeded_MK_Hz9U(sum.value)
                    )
                    // obj is the amount already handled; the flag becomes true only when the
                    // accumulator differs from it by more than a low scrolling delta.
                    hasProcessedAny.element = !ArtificialStackFrames.isLowScrollingDelta(accumulator.element - value)
                }
                return delta != null
            }
            2 -> {
                val cursorAnimationState = first as CursorAnimationState
                val offsetMapping = second as OffsetMapping
                val textFieldValue = third as TextFieldValue
                val legacyTextFieldState = fourth as LegacyTextFieldState
                val solidColor = fifth as SolidColor
                val drawScope = obj as LayoutNodeDrawScope
                // The content is drawn first, so the cursor line lands on top of the text.
                drawScope.drawContent()
                val canvasDrawScope = drawScope.canvasDrawScope
                val alpha = cursorAnimationState.`cursorAlpha$delegate`.floatValue
                // At zero alpha, the off phase of the blink, nothing is drawn.
                if (alpha != 0.0f) {
                    val selection = textFieldValue.selection
                    // The high 32 bits of the packed selection are its start, mapped into the
                    // transformed text so the cursor follows the displayed characters.
                    val offset = offsetMapping.originalToTransformed((selection shr 32).toInt())
                    val layoutResult = legacyTextFieldState.layoutResult
                    // Without a layout result, the cursor rect is empty at the origin, so a
                    // zero-height line is drawn at the left edge.
                    val cursorRect = if (layoutResult != null) {
                        layoutResult.value.getCursorRect(offset)
                    } else {
                        Rect(0.0f, 0.0f, 0.0f, 0.0f)
                    }
                    // 2 dp in pixels, floored, but never below 1: at a density of 1.5 this gives
                    // 3, and at 0.4 it floors 0.8 to 0, which is raised to 1.
                    var cursorWidth = Math.floor(drawScope.toPx_0680j_4(2.0f).toDouble()).toFloat()
                    if (cursorWidth < 1.0f) {
                        cursorWidth = 1.0f
                    }
                    val halfCursorWidth = cursorWidth / 2.0f
                    var cursorTopX = cursorRect.left + halfCursorWidth
                    // The high 32 bits of the canvas size are its width; the line's centre is kept
                    // within half a stroke of both edges.
                    val cursorEndX = Float.fromBits((canvasDrawScope.getSize_NH_jbRc() shr 32).toInt()) - halfCursorWidth
                    if (cursorTopX > cursorEndX) {
                        cursorTopX = cursorEndX
                    }
                    // This clamp runs after the right-edge one, so on a canvas narrower than the
                    // stroke the centre ends at halfCursorWidth.
                    if (cursorTopX < halfCursorWidth) {
                        cursorTopX = halfCursorWidth
                    }
                    // Odd widths are centered on a half pixel, even widths on a whole one.
                    cursorTopX = if (cursorWidth.toInt() % 2 == 1) {
                        // For example, width 3 with x = 10.7 gives 10.5, while width 2 rounds 10.7
                        // to 11.
                        Math.floor(cursorTopX.toDouble()).toFloat() + 0.5f
                    } else {
                        Math.rint(cursorTopX.toDouble()).toFloat()
                    }
                    // Offsets pack x in the high and y in the low 32 bits; both ends share x, so
                    // the line is vertical from the rect's top to its bottom.
                    val cursorStart = (cursorTopX.toRawBits().toLong() shl 32) or
                        (cursorRect.top.toRawBits().toLong() and 0xffffffffL)
                    val cursorEnd = (cursorTopX.toRawBits().toLong() shl 32) or
                        (cursorRect.bottom.toRawBits().toLong() and 0xffffffffL)
                    val canvas = canvasDrawScope.drawParams.canvas
                    // The stroke paint is created once and stored on the draw scope for reuse by
                    // later draws.
                    var cursorPaint = canvasDrawScope.strokePaint
                    if (cursorPaint == null) {
                        cursorPaint = ColorKt.Paint()
                        cursorPaint.setStyle_k9PVt8s(1)
                        canvasDrawScope.strokePaint = cursorPaint
                    }
                    val internalPaint = cursorPaint.internalPaint
                    // The blink alpha is applied through the brush, so the fade shows in the paint
                    // colour.
                    solidColor.applyTo_Pq9zytI(alpha, canvasDrawScope.getSize_NH_jbRc(), cursorPaint)
                    // Each property is written only when it differs, resetting whatever an earlier
                    // user of the shared paint left, without redundant calls.
                    if (cursorPaint.internalColorFilter != null) {
                        cursorPaint.setColorFilter(null)
                    }
                    if (cursorPaint._blendMode != 3) {
                        cursorPaint.setBlendMode_s9anfk8(3)
                    }
                    if (internalPaint.strokeWidth != cursorWidth) {
                        // The stroke width equals the cursor width, so the line covers exactly the
                        // clamped span.
                        cursorPaint.setStrokeWidth(cursorWidth)
                    }
                    if (internalPaint.strokeMiter != 4.0f) {
                        internalPaint.strokeMiter = 4.0f
                    }
                    if (cursorPaint.getStrokeCap_KaPHkGw() != 0) {
                        cursorPaint.setStrokeCap_BeK7IIE(0)
                    }
                    if (cursorPaint.getStrokeJoin_LxFBmk8() != 0) {
                        cursorPaint.setStrokeJoin_Ww9F2mQ(0)
                    }
                    if (cursorPaint.pathEffect != null) {
                        cursorPaint.setPathEffect(null)
                    }
                    if (!internalPaint.isFilterBitmap) {
                        internalPaint.isFilterBitmap = true
                    }
                    canvas.drawLine_Wko1d7g(cursorStart, cursorEnd, cursorPaint)
                }
                return Unit
            }
            3 -> {
                // The slot order here mirrors the secondary constructor: onImeActionPerformed sits
                // in the third slot and the options in the fourth.
                val textFieldValue = first as TextFieldValue
                val adapter = second as AndroidLegacyPlatformTextInputServiceAdapter
                val imeOptions = fourth as ImeOptions
                val onEditCommand = fifth as BrowseScreensLambda0
                val onImeActionPerformed = third as Function1<Any?, Unit>
                val request = obj as LegacyTextInputMethodRequest
                // With no modifier node, the field state, selection manager and view configuration
                // all stay null on the request.
                val modifierNode = adapter.textInputModifierNode
                request.state = textFieldValue
                request.imeOptions = imeOptions
                request.onEditCommand = onEditCommand
                request.onImeActionPerformed = onImeActionPerformed
                request.legacyTextFieldState = modifierNode?.legacyTextFieldState
                request.textFieldSelectionManager = modifierNode?.textFieldSelectionManager
                request.viewConfiguration = if (modifierNode != null) {
                    // The view configuration is read as the composition-local value seen from the
                    // modifier node.
                    DepthSortedSetKt.currentValueOf(modifierNode, CompositionLocalsKt.LocalViewConfiguration) as ViewConfiguration
                } else {
                    null
                }
                return Unit
            }
            else -> {
                val popupLayout = first as PopupLayout
                val callback = second as Function0<Unit>
                val popupProperties = third as PopupProperties
                val tag = fourth as String
                val layoutDirection = fifth as LayoutDirection
                // The view is added to the window before its parameters are updated, so the update
                // acts on an attached popup.
                popupLayout.windowManager.addView(popupLayout, popupLayout.params)
                popupLayout.updateParameters(callback, popupProperties, tag, layoutDirection)
                // The returned object holds popupLayout, built with id 0.
                return `AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`(popupLayout, 0.toByte())
            }
        }
    }
}
