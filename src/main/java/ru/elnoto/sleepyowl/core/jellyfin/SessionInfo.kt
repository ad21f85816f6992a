package ru.elnoto.sleepyowl.core.jellyfin

import java.util.UUID

/**
 * Снимок активной сессии — пара (сервер, пользователь), через которого сейчас работает приложение.
 */
data class SessionInfo(
    /** id аккаунта. */
    val accountId: String,
    val serverId: String,
    val serverUrl: String,
    val userId: UUID,
    val userName: String,
    val accessToken: String,
)
