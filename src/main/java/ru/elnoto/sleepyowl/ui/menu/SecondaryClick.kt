package ru.elnoto.sleepyowl.ui.menu

import androidx.compose.ui.Modifier

// Заглушка: вторичный клик не обрабатывается.
@Suppress("UNUSED_PARAMETER")
fun Modifier.secondaryClick(onSecondary: () -> Unit) {
}
