/*
 * Holds one captured list and, by id, either resets it to a lone login screen or returns the
 * classifier of its first element read as a KType.
 */
package ru.elnoto.sleepyowl

import kotlin.reflect.KType

import ru.elnoto.sleepyowl.ui.Screen

/** Zero-argument lambdas over a captured list; [id] selects the body. */
class MainActivityLambda12(
    @JvmField val popped: MutableList<Any?>,
    @JvmField val id: Byte,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (id.toInt()) {
            0 -> {
                // Clearing first leaves Screen.Login as the only entry, whatever the list held.
                popped.clear()
                popped.add(Screen.Login)
                Unit
            }
            else -> (popped[0] as KType).classifier
        }
    }
}
