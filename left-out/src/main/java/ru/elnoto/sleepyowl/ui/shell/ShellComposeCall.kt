/*
 * Holds the arguments for one of seven composable calls in untyped fields f0 to f4, and replays
 * that call when invoked with a composer. classId picks the target. Each branch casts the fields
 * back to the types that call expects and passes f4 or 1 through Updater.updateChangedFlags.
 * Because the fields are untyped, a constructor whose values do not match the casts of the chosen
 * classId fails with a ClassCastException only when invoke runs.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.navigation3.scene.NavigationBackHandler
import androidx.navigation3.scene.SceneState
import androidx.navigationevent.compose.NavigationEventState
import androidx.tracing.Trace
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.PrimaryButton
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.library.Library
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.series.TracksButton

class ShellComposeCall : Function2<Any?, Any?, Any?> {
    /**
     * This selects the when branch in invoke; every id outside 0 to 5 falls through to
     * TracksButton.
     */
    private val classId: Byte
    private val f0: Any?
    private val f1: Any?
    private val f2: Any?
    private val f3: Any?
    private val f4: Int

    /**
     * This sets classId to 4, so invoke calls PrimaryButton. onClick goes into f3 and modifier
     * into f1, which matches the casts in that branch.
     */
    constructor(text: String, onClick: () -> Unit, modifier: Modifier, icon: AppIcon, flags: Int) {
        this.classId = 4
        this.f0 = text
        this.f3 = onClick
        this.f1 = modifier
        this.f2 = icon
        this.f4 = flags
    }

    /**
     * Storage is the same as in the general constructor, except that f3 is typed as a click lambda
     * and the caller supplies classId.
     */
    constructor(f0: Any?, f1: Any?, f3: () -> Unit, f2: Any?, f4: Int, classId: Byte) {
        this.classId = classId
        this.f0 = f0
        this.f1 = f1
        this.f3 = f3
        this.f2 = f2
        this.f4 = f4
    }

    constructor(f0: Any?, f1: Any?, f2: Any?, f3: Any?, f4: Int, classId: Byte) {
        this.classId = classId
        this.f0 = f0
        this.f1 = f1
        this.f2 = f2
        this.f3 = f3
        this.f4 = f4
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        // The first argument must be a GapComposer. The second is cast to Int but then unused,
        // because f4 supplies the flags.
        p1 as GapComposer
        (p2 as Int).toInt()
        when (classId.toInt()) {
            // Each branch sets bit 0 of the stored flags before passing them to
            // updateChangedFlags.
            0 -> ProfileItem(f0 as String, f1 as String, f2 as State<Int>, f3 as () -> Unit, p1, Updater.updateChangedFlags(f4 or 1))
            1 -> LifecycleStartEffect(f0 as Boolean, f1, f2 as LifecycleOwner, f3 as LifecycleStartStopEffectScope.() -> LifecycleStopOrDisposeEffectResult, p1, Updater.updateChangedFlags(f4 or 1))
            2 -> Trace.PrepareBackStack(f0 as ArrayList<Any?>, f1 as List<Any?>, f2 as Set<Any?>, f3 as Set<Any?>, p1, Updater.updateChangedFlags(f4 or 1))
            // Here f3 fills the third argument and f2 the fourth, the same swap used by the
            // PrimaryButton and TracksButton branches.
            3 -> NavigationBackHandler(f0 as SceneState<*>, f1 as NavigationEventState<*>, f3 as () -> Unit, f2 as () -> Unit, p1, Updater.updateChangedFlags(f4 or 1))
            4 -> PrimaryButton(f0 as String, f3 as () -> Unit, f1 as Modifier, f2 as AppIcon, p1, Updater.updateChangedFlags(f4 or 1))
            5 -> Library(f0 as LibraryState, f1 as LibraryViewModel, f2 as ScreenFocus, f3 as (Any?) -> Unit, p1, Updater.updateChangedFlags(f4 or 1))
            else -> TracksButton(f0 as String, f1 as String, f3 as () -> Unit, f2 as Modifier, p1, Updater.updateChangedFlags(f4 or 1))
        }
        return Unit
    }
}
