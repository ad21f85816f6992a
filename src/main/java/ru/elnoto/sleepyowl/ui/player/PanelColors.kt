package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color

object PanelColors {
    /**
     * ARGB values written in decimal. HeaderLine and OptionBorder share a value but are separate
     * constants, so changing one leaves the other as it is.
     */
    val Background = Color(4279243290L)
    val Header = Color(4279638309L)
    val HeaderLine = Color(4280493623L)
    val Edge = Color(4280691258L)
    val Option = Color(4279572516L)
    val OptionBorder = Color(4280493623L)
    val Selected = Color(4279967032L)
    val SelectedBorder = Color(4284437990L)
    val Focused = Color(4280230456L)
    val Ring = Color(4283060072L)
    val SectionTitle = Color(4285494674L)
}
