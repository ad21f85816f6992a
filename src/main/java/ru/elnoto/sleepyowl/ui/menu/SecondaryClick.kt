package ru.elnoto.sleepyowl.ui.menu

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/** Calls [onSecondary] when a secondary (right) pointer button is pressed on this node. */
fun Modifier.secondaryClick(onSecondary: () -> Unit): Modifier =
    pointerInput(onSecondary) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) onSecondary()
            }
        }
    }
