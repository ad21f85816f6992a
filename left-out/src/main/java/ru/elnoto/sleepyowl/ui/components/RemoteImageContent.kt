/*
 * Captures the arguments of one RemoteImage call as a Function2, so Compose can replay that call
 * later with a fresh Composer; each invoke passes the same spec, radius, modifier, shade and scale
 * again.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

// Restart block: recomposes RemoteImage with the captured arguments.
private class RemoteImageContent(
    private val spec: RemoteImageSpec?,
    private val radius: Float,
    private val modifier: Modifier,
    private val shade: ImageShade?,
    private val contentScale: ContentScale,
    private val changed: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Sets bit 1 in the captured changed mask before passing it through updateChangedFlags;
        // flags is passed as captured.
        RemoteImage(
            spec,
            radius,
            modifier,
            shade,
            contentScale,
            p1,
            updateChangedFlags(changed or 0x1),
            flags
        )
    }

}
