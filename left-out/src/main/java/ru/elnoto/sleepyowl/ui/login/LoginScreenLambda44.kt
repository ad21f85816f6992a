/*
 * Recomposition callback that calls FieldLabel again with the text and modifier captured at
 * construction.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/** Перезапуск [FieldLabel] с теми же аргументами при рекомпозиции. */
class FieldLabelRestart(private val text: String, private val modifier: Modifier, changedBits: Int, defaultBits: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The composer is cast to GapComposer. The incoming changed value is cast but not read,
     * because the flags are rebuilt from the stored value instead.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        composer as GapComposer
        changed as Int
        // Bit 1 is OR-ed into the stored flags before updateChangedFlags processes them, and the
        // result is passed on with the stored default flags.
        val flags = Updater.updateChangedFlags(changedFlags.toInt() or 1)
        FieldLabel(text, modifier, composer, flags, defaultFlags.toInt())
        return Unit
    }
    /**
     * The changed and default bits are stored as bytes and widened back with toInt when invoke
     * runs.
     */
    private val changedFlags: Byte = changedBits.toByte()
    private val defaultFlags: Byte = defaultBits.toByte()
}
