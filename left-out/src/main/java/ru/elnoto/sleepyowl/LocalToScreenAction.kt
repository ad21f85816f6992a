/*
 * Writes the text input node's layout-to-screen transform into the given matrix, but only when the
 * node has coordinates and they are attached; otherwise the matrix is left unchanged.
 */
package ru.elnoto.sleepyowl

import androidx.compose.foundation.text.input.internal.LegacyAdaptingPlatformTextInputModifierNode
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates

internal class LocalToScreenAction(
    private val node: LegacyAdaptingPlatformTextInputModifierNode,
) : ((platformMatrix: Matrix) -> Unit) {
    override fun invoke(platformMatrix: Matrix) {
        node.layoutCoordinates?.takeIf(LayoutCoordinates::isAttached)?.transformToScreen(platformMatrix)
    }
}
