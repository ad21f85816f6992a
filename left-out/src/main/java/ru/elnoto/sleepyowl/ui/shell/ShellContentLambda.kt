/*
 * Captures every argument of a Shell call so that invoking it re-runs Shell with the supplied
 * composer. The flags passed are the stored content value with bit 0 set, via
 * Updater.updateChangedFlags.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

class ShellContentLambda(
    private val tab: Tab,
    private val currentTime: String,
    private val checker: String,
    private val bookList: List<ComponentRenderer>,
    private val onFocusRail: (Any) -> Unit,
    private val onFocusPane: (Any) -> Unit,
    private val onToggleRail: () -> Unit,
    private val splitPane: ComposableLambdaImpl,
    private val content: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // The incoming Int is cast but not used, because content provides the flags.
        p1 as GapComposer
        (p2 as Int).toInt()
        Shell(tab, currentTime, checker, bookList, onFocusRail, onFocusPane, onToggleRail, splitPane, p1, Updater.updateChangedFlags(content or 1))
        return Unit
    }
}
