/*
 * Holds a user's id, name and whether that user has a password.
 */
package ru.elnoto.sleepyowl.core.jellyfin

import java.util.UUID

/**
 * As a data class, instances with equal fields compare equal.
 */
data class PublicUser(
	val id: UUID,
	val name: String,
	val hasPassword: Boolean,
)
