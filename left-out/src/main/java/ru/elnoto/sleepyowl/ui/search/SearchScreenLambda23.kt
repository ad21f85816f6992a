/*
 * Re-invokes the Key composable with its captured arguments when Compose restarts that scope,
 * reusing the original changed and default flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.elnoto.sleepyowl.ui.search

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class SearchScreenLambda23(
    val query: String,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val singleLine: Boolean,
    val onLongClick: () -> Unit,
    changed: Int,
    default: Int
) : (Composer, Int) -> Unit {
    /**
     * Flags are narrowed here and widened back in invoke, so they must fit in a Short and a Byte.
     */
    val changed: Short = changed.toShort()
    val default: Byte = default.toByte()

    override fun invoke(composer: Composer, flags: Int) {
        val changedInt = changed.toInt()
        val defaultInt = default.toInt()
        val flagsChanged = updateChangedFlags(changedInt or 1)
        Key(query, onClick, modifier, singleLine, onLongClick, composer, flagsChanged, defaultInt)
    }
}
