package ru.elnoto.sleepyowl.ui.player

/**
 * The tour file being played: its title and label, and the step to the next file.
 */
class TourInfo(val title: String, val label: String, val onNextFile: () -> Unit)
