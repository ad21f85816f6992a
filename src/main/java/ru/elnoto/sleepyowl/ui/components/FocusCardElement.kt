/*
 * Modifier element that creates a FocusCardNode holding a FocusStyle, and on update swaps in the
 * new style and asks for a redraw.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw

internal data class FocusCardElement(val style: FocusStyle) : ModifierNodeElement<FocusCardNode>() {
    override fun create() = FocusCardNode(style)
    override fun update(node: FocusCardNode) {
        node.style = style
        // Without this call, the node keeps drawing the old style.
        node.invalidateDraw()
    }
}
