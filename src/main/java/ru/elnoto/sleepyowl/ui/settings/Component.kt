/*
 * Describes one component: its name, an optional note, license text and asset.
 */
package ru.elnoto.sleepyowl.ui.settings

data class Component(val name: String, val note: String?, val license: String, val asset: String)
