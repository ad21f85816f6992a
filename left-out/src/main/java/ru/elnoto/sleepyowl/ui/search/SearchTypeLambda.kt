/*
 * When invoked, passes the captured character to the model's type method, lowercased with the root
 * locale.
 */
package ru.elnoto.sleepyowl.ui.search

import java.util.Locale

class SearchTypeLambda(
    val model: SearchViewModel,
    val char: Char
) : Function0<Unit> {
    override fun invoke() {
        val s = char.toString()
        model.type(s.lowercase(Locale.ROOT))
    }
}
