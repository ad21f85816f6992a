/*
 * Composable function object with two bodies, chosen by classId and sharing three untyped slots.
 * Id 0 draws a Poster from an item, a Library and a click callback. Any other id emits a box
 * layout node by hand: its modifier writes the rounded root position into anchor on each layout
 * pass, content is composed inside it, then the context menu, whose dismissal resets anchor to
 * null. Each secondary constructor fixes the id and fills the slots in the order that the casts in
 * invoke expect.
 */
package ru.elnoto.sleepyowl.ui

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

import org.jellyfin.sdk.model.api.BaseItemDto

/**
 * The meaning of first, second and third depends on classId; pairing them through the secondary
 * constructors keeps every cast matched to its branch.
 */
internal class BrowseScreensLambda private constructor(
    private val classId: Byte,
    private val modifier: Modifier,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : Function2<Composer, Int, Unit> {
    /** Box around [content] that tracks its position in [anchor] and hosts the context [menu]. */
    constructor(
        modifier: Modifier,
        anchor: MutableState<IntOffset?>,
        content: ComposableLambdaImpl,
        menu: BasicTextContextMenuProvider,
    ) : this(1.toByte(), modifier, anchor, content, menu)

    /** Poster for [item] that calls [open] when clicked. */
    constructor(
        item: BaseItemDto,
        library: Library,
        modifier: Modifier,
        open: () -> Unit,
    ) : this(0.toByte(), modifier, item, library, open)

    override fun invoke(composer: Composer, changed: Int) {
        // Only 0 selects the poster branch; id 1, and any other value, takes the box branch.
        when (classId.toInt()) {
            0 -> {
                val item = this.first as BaseItemDto
                val library = this.second as Library
                val open = this.third as Function0<Unit>
                val flags = updateChangedFlags(449)
                Poster(item, library, modifier, open, composer, flags)
            }
            else -> {
                val anchor = this.first as MutableState<IntOffset?>
                val content = this.second as ComposableLambdaImpl
                val menu = this.third as BasicTextContextMenuProvider
                // When shouldExecute refuses, skipToGroupEnd keeps the previous output and skips
                // the body.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // Remembered slots are positional, so this read and the later onDismiss read
                    // must happen in the same order on every recomposition.
                    var onPositioned = composer.rememberedValue()
                    if (onPositioned === Composer.Empty) {
                        // Stored once and then reused, so it keeps writing to the anchor captured
                        // in the first composition; for example a root position of (12.4, 7.6) is
                        // stored as IntOffset(12, 8).
                        onPositioned = { coords: LayoutCoordinates ->
                            anchor.value = coords.positionInRoot().round()
                        }
                        composer.updateRememberedValue(onPositioned)
                    }
                    val boxModifier = modifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)
                    // The second argument makes the box pass its minimum constraints to its
                    // children.
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalMap
                    // Resolves composed modifier elements against the current composition locals
                    // before the modifier is attached to the node.
                    val materialized = composer.materializeModifier(boxModifier)
                    // Box node emitted by hand; the menu lives inside it next to the content
                    composer.startReusableNode()
                    // A node is created only on first insertion; recomposition reuses the existing
                    // one.
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // Each set applies its value when inserting or when it differs from the last
                    // one, with the modifier applied last.
                    val updater = Updater<ComposeUiNode>(composer)
                    updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    updater.set(keyHash, ComposeUiNode.SetCompositeKeyHash)
                    updater.reconcile { }
                    updater.set(materialized, ComposeUiNode.SetModifier)
                    // Content is composed as children of this node, so it sits inside the measured
                    // box.
                    content.invoke(composer, 0)
                    var onDismiss = composer.rememberedValue()
                    if (onDismiss === Composer.Empty) {
                        onDismiss = { anchor.value = null }
                        composer.updateRememberedValue(onDismiss)
                    }
                    // The menu is composed after content, as a later child of the same box.
                    menu.ContextMenu(onDismiss as () -> Unit, composer, 6)
                    // Closes the node opened by startReusableNode, which must stay balanced.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
