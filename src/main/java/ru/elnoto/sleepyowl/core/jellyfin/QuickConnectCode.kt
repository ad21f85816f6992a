package ru.elnoto.sleepyowl.core.jellyfin

/**
 * Jellyfin Quick Connect: the [code] shown to the user and the [secret] that belongs to it.
 */
data class QuickConnectCode(
	val code: String,
	val secret: String,
)
