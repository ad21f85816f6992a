package ru.elnoto.sleepyowl.ui.player

/** Debug variant numbers: 0, then every [Variant] number, then 9. */
val TOUR_VARIANTS: List<Int> = listOf(0) + Variant.entries.map { it.number } + 9
