/*
 * Holds a version string and a device description as one value.
 */
package ru.elnoto.sleepyowl.ui.settings

data class About(val version: String, val device: String)
