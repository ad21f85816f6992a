/*
 * Holds a user's server details and access token; id joins serverId and userId, giving one key per
 * user on each server.
 */
package ru.elnoto.sleepyowl.core.jellyfin

import java.util.UUID

data class Account(
    val serverId: String,
    val serverName: String,
    val serverUrl: String,
    val userId: UUID,
    val userName: String,
    val accessToken: String,
    val localUrl: String?,
    val lastUsedAt: Long,
) {
    /** Composite key of server and user: "$serverId/$userId". */
    val id: String get() = "$serverId/$userId"
}
