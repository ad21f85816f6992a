/*
 * Captures the PlayerScreen arguments so the composable can be called again with a new composer,
 * forwarding them in order with changed flags from updateChangedFlags on a fixed value.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import java.util.UUID
import ru.elnoto.sleepyowl.ui.Screen

class PlayerScreenContent(
    val player: Screen.Player,
    val onBack: () -> Unit,
    val onSelect: (Screen) -> Unit,
    val navigateOnToNavigationTarget: (UUID, UUID) -> Unit,
    val tour: TourInfo?,
    val viewModel: PlayerViewModel,
    changed: Int,
    defaultFlags: Int,
) : (GapComposer, Int) -> Unit {
    /**
     * The default-argument mask is kept as a Byte and widened back to Int on each call, so only
     * its low eight bits reach PlayerScreen.
     */
    val defaultFlags: Byte = defaultFlags.toByte()

    override fun invoke(p1: GapComposer, p2: Int) {
        PlayerScreen(
            player,
            onBack,
            onSelect,
            navigateOnToNavigationTarget,
            tour,
            viewModel,
            p1,
            updateChangedFlags(9),
            defaultFlags.toInt(),
        )
    }
}
