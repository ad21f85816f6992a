/*
 * Value holding a key, optional bitrate, label and optional detail for a quality choice.
 */
package ru.elnoto.sleepyowl.ui.player

data class QualityOption(val key: String, val bitrate: Int?, val label: String, val detail: String?)
