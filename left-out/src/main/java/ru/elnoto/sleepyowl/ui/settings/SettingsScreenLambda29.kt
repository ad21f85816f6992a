/*
 * Supplies the content of two settings sections as composable lambdas chosen by classId. With 0 it
 * shows one button whose click callback is remembered against onClick. Any other value lays out a
 * column of license rows built from Licenses.app followed by Licenses.components. Both branches
 * skip their body when the composer reports nothing changed, and each passes a fixed string key
 * per item to remembered.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import coil3.`ComponentRegistry$Builder$$ExternalSyntheticLambda0`
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.components.SecondaryButton
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.player.PlayerScreenLambda32

class SettingsScreenLambda29(
    private val onClick: (Any?) -> Unit,
    private val focus: ScreenFocus,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val policy: Any = Composer.Empty
        val companion = Modifier
        val composer = p1 as GapComposer
        val flags = p2 as Int
        when (this.classId.toInt()) {
            0 -> {
                // When (flags and 3) != 2, shouldExecute is told the inputs may have changed; if
                // it returns false, the whole group is skipped with skipToGroupEnd.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    val changed = composer.changed(onClick)
                    var cached = composer.rememberedValue()
                    // rememberedValue returns Composer.Empty on first composition, so the callback
                    // is built then or whenever onClick changes, and it is reused on other
                    // recompositions.
                    if (changed || cached === policy) {
                        cached = PlayerScreenLambda32(onClick, 2)
                        composer.updateRememberedValue(cached)
                    }
                    val onStart = cached as Function0<Unit>
                    SecondaryButton("Запустить", onStart, remembered(companion, focus, "debug/tour", false), composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // Column node holding one row per license, with focus restored on re-entry
                    val modifier = companion.focusRestorer(FocusRequester.Default).focusGroup()
                    val measurePolicy = columnMeasurePolicy(Arrangement.SpacedAligned(4.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3)), Alignment.Start, composer, 6)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = composer.materializeModifier(modifier)
                    // A new LayoutNode is created only while inserting; on recomposition the
                    // existing node is reused, and the setters below update it in place.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The replace group wraps the loop so the number of rows can change between
                    // compositions; end(false) closes it and end(true) closes the node started
                    // above.
                    composer.startReplaceGroup(-1571464523)
                    var index = 0
                    // index starts at 0 for Licenses.app, so with two components the keys are
                    // "license/0", "license/1" and "license/2". Every item, including the app
                    // entry, must be a Component or the cast throws.
                    for (item in listOf(Licenses.app) + Licenses.components) {
                        val next = index + 1
                        val component = item as Component
                        // The open callback is rebuilt only when onClick or this component
                        // changes; otherwise the remembered one is reused.
                        val changed = composer.changed(onClick) or composer.changed(component)
                        var cached = composer.rememberedValue()
                        if (changed || cached === policy) {
                            cached = `ComponentRegistry$Builder$$ExternalSyntheticLambda0`(onClick, component, 24)
                            composer.updateRememberedValue(cached)
                        }
                        val onOpen = cached as Function0<Unit>
                        LicenseRow(component, onOpen, remembered(companion, focus, "license/" + index, false), composer, 0)
                        index = next
                    }
                    composer.end(false)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
