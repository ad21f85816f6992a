/*
 * Replays one of two composable calls. classId 0, from the first constructor, calls Clock with a
 * modifier and a text style. classId 1, from the second, calls PanelSection with a title and its
 * content lambda. Both constructors keep their last Int as a byte in f3, which invoke widens back
 * with toInt.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import ru.elnoto.sleepyowl.ui.player.PanelSection

class ShellSectionLambda : Function2<Any?, Any?, Any?> {
    private val classId: Byte
    private val f0: Any?
    private val f1: Any?
    private val f3: Byte

    /**
     * Clock always gets the constant updateChangedFlags(1) as its flags, and headers is passed
     * separately as its last argument.
     */
    constructor(modifier: Modifier, style: TextStyle, source: Int, headers: Int) {
        this.classId = 0
        this.f0 = modifier
        this.f1 = style
        this.f3 = headers.toByte()
    }

    /**
     * Only the low 8 bits of flags are kept. For example, 0x1F3 becomes 0xF3, which toInt
     * sign-extends to -13 before bit 0 is set.
     */
    constructor(title: String, content: ComposableLambdaImpl, flags: Int) {
        this.classId = 1
        this.f0 = title
        this.f1 = content
        this.f3 = flags.toByte()
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        p1 as GapComposer
        (p2 as Int).toInt()
        when (classId.toInt()) {
            0 -> Clock(f0 as Modifier, f1 as TextStyle, p1, Updater.updateChangedFlags(1), f3.toInt())
            else -> PanelSection(f0 as String, f1 as ComposableLambdaImpl, p1, Updater.updateChangedFlags(f3.toInt() or 1))
        }
        return Unit
    }
}
