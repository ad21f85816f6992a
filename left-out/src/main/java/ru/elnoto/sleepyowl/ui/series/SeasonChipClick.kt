/*
 * Binds one chip's index to a shared callback, calling onClick with it.
 */
package ru.elnoto.sleepyowl.ui.series

private class SeasonChipClick(private val onClick: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() { onClick(index) }
}
