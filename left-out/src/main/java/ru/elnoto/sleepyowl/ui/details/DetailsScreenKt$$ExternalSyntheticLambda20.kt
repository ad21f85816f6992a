/*
 * Asks the details view model for a player and, if one is returned, passes it to the callback.
 * classId 0 calls player(false) and any other value calls player(true).
 */
package ru.elnoto.sleepyowl.ui.details

import kotlin.Function0
import kotlin.Function1
import kotlin.Unit
import ru.elnoto.sleepyowl.ui.Screen.Player

class `DetailsScreenKt$$ExternalSyntheticLambda20`(
    private val model: DetailsViewModel,
    private val function: Function1<Any?, Any?>,
    private val classId: Byte,
) : Function0<Any?> {

    override fun invoke(): Any? {
        val unit = Unit
        val function = function
        val model = model
        when (classId.toInt()) {
            0 -> {
                val player: Player? = model.player(false)
                // When player returns null the callback is skipped, and Unit is still returned.
                if (player != null) {
                    function.invoke(player)
                }
                return unit
            }
            else -> {
                val player: Player? = model.player(true)
                if (player != null) {
                    function.invoke(player)
                }
                return unit
            }
        }
    }
}
