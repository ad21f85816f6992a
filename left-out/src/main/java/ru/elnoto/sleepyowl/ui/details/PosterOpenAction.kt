/*
 * Opens the screen mapped to a poster. classId 0 looks up the poster's key in the details view
 * model's similar targets, and any other value uses the favorites targets. onOpen is called only
 * when a target exists, so a missing key does nothing.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.lifecycle.ViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel

class PosterOpenAction(
    val vm: ViewModel,
    val p: PosterModel,
    val onOpen: Function1<Screen, Unit>,
    val classId: Byte
) : Function0<Unit> {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val screen = (vm as DetailsViewModel).similarTargets.get(p.key) as Screen?
                if (screen != null) {
                    onOpen.invoke(screen)
                }
            }
            else -> {
                val screen = (vm as FavoritesViewModel).targets.get(p.key) as Screen?
                if (screen != null) {
                    onOpen.invoke(screen)
                }
            }
        }
    }
}
