/*
 * Clicking calls open with the key of the stored poster; the key is read from p at click time
 * rather than captured when the action is built.
 */
package ru.elnoto.sleepyowl.ui.search

import ru.elnoto.sleepyowl.ui.components.PosterModel

// Opens the poster's key; every classId does the same.
class SearchScreenPosterClick(
    val open: (String) -> Unit,
    val p: PosterModel,
    val classId: Byte
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> open.invoke(p.key)
            1 -> open.invoke(p.key)
            2 -> open.invoke(p.key)
            else -> open.invoke(p.key)
        }
    }
}
