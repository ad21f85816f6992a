package ru.elnoto.sleepyowl.ui.shell

import ru.elnoto.sleepyowl.ui.components.AppIcon

/**
 * Root tabs in rail order; the rail puts [Settings] in its last slot, below the libraries.
 */
enum class Tab(val label: String, val icon: AppIcon) {
    Search("Поиск", AppIcon.Search),
    Home("Главная", AppIcon.Home),
    Library("Библиотека", AppIcon.Library),
    Favorites("Избранное", AppIcon.Heart),
    Settings("Настройки", AppIcon.Settings),
}
