/*
 * Restart block shared by four text composables. classId picks Instruction, Message, PanelMessage
 * or PanelNote, and the one number byte is read as either an instruction number or flags,
 * depending on that choice.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

class InstructionLambda : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        when(classId.toInt()) {
            // Instruction gets the fixed flags 55 and the number widened back to Int. A value that
            // toByte wrapped comes back negative, so 200 returns as -56.
            0 -> ru.elnoto.sleepyowl.ui.login.Instruction(
                num = number.toInt(),
                text = text,
                composer = composer,
                changed = Updater.updateChangedFlags(55)
            )
            1 -> ru.elnoto.sleepyowl.ui.library.Message(
                text = text,
                composer = composer,
                changed = Updater.updateChangedFlags(number.toInt() or 1)
            )
            2 -> ru.elnoto.sleepyowl.ui.login.PanelMessage(
                text = text,
                composer = composer,
                changed = Updater.updateChangedFlags(number.toInt() or 1)
            )
            else -> ru.elnoto.sleepyowl.ui.player.PanelNote(
                text = text,
                composer = composer,
                changed = Updater.updateChangedFlags(number.toInt() or 1)
            )
        }
    }
    private var classId: Byte = 0

    private var text: String = ""

    // Instruction number for classId 0, recomposition flags otherwise.
    private var number: Byte = 0
    /**
     * Always selects Instruction, and the changed argument is dropped.
     */
    constructor(number: Int, changed: Int, text: String) {
        classId = 0
        this.number = number.toByte()
        this.text = text
    }

    /**
     * Used for the other three composables. For these, number carries their flags, which get bit 0
     * set when invoked.
     */
    constructor(classId: Byte, number: Int, text: String) {
        this.classId = classId
        this.text = text
        this.number = number.toByte()
    }

}
