/*
 * Holds an item id and a tap callback and, when invoked, passes that id to the callback; every
 * classId value makes the same call.
 */
package ru.elnoto.sleepyowl.ui.player

import java.util.UUID

class EpisodeSelectAction(
    val onTap: (UUID) -> Unit,
    val itemId: UUID,
    val classId: Byte,
) : () -> Unit {
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                onTap.invoke(itemId)
            }
            else -> {
                onTap.invoke(itemId)
            }
        }
    }
}
