package ru.elnoto.sleepyowl.core.common

/**
 * Russian plural form of a counted noun: 1, 21 → [one]; 2–4, 22–24 → [few]; 0, 5–20, 25 → [many].
 */
fun plural(count: Int, one: String, few: String, many: String): String {
    val n = kotlin.math.abs(count) % 100
    return when {
        n in 11..14 -> many
        n % 10 == 1 -> one
        n % 10 in 2..4 -> few
        else -> many
    }
}

@JvmName("pluralOf")
fun Int.plural(one: String, few: String, many: String): String = plural(this, one, few, many)
