package ru.elnoto.sleepyowl.playback.core

import ru.elnoto.sleepyowl.playback.api.Verdict

/** Вердикт одной строкой: для журнала и причины запуска. */
fun Verdict.describe(): String =
    when (val verdict = this) {
        is Verdict.Direct ->
            "напрямую" + verdict.notes.joinToString(prefix = if (verdict.notes.isEmpty()) "" else ": ")
        is Verdict.Degraded ->
            "с потерями: " + (verdict.losses.map { it.label } + verdict.notes).joinToString()
        is Verdict.No -> "не может: " + verdict.reasons.joinToString()
    }
