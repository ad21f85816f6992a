package ru.elnoto.sleepyowl.ui.details

import kotlin.jvm.functions.Function1

// Content-type lookups for lazy item lists; classId selects the list kind.
class CastItemsLambda(
    val items: List<*>,
    val classId: Byte
) : Function1<Any?, Any?> {
    /**
     * The element read throws for an out-of-range index. The content type is "episode" for kind 2
     * and null for every other kind.
     */
    override fun invoke(index: Any?): Any? {
        val position = (index as Number).toInt()
        return when (classId.toInt()) {
            2 -> {
                items[position]
                "episode"
            }
            else -> {
                items[position]
                null
            }
        }
    }
}
