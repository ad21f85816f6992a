package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.ui.Screen

// classId 0 and 1 step by -1/+1, any other value opens the tour screen.
class TourAction(
    val callback: Function1<*, *>,
    val classId: Byte,
) : () -> Unit {
    /**
     * The callback's parameter type must match classId: an Int callback for 0 and 1, and a
     * Screen.Tour callback otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> (callback as (Int) -> Any?).invoke(-1)
            1 -> (callback as (Int) -> Any?).invoke(1)
            else -> (callback as (Screen.Tour) -> Any?).invoke(Screen.Tour())
        }
    }
}
