/*
 * Both ids do the same thing: invoking passes Screen.Login to the captured callback and returns
 * Unit.
 */
package ru.elnoto.sleepyowl

import ru.elnoto.sleepyowl.ui.Screen

/** Navigates to the login screen through [onToLogin]. */
class MainActivityLambda16(
    @JvmField val onToLogin: Function1<Screen, Unit>,
    @JvmField val id: Byte,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (id.toInt()) {
            0 -> onToLogin.invoke(Screen.Login)
            else -> onToLogin.invoke(Screen.Login)
        }
        return Unit
    }
}
