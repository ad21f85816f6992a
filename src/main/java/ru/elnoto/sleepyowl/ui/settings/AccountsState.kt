/*
 * Groups the current account with the other accounts, an optional local URL and optional server
 * details.
 */
package ru.elnoto.sleepyowl.ui.settings

import ru.elnoto.sleepyowl.core.data.ServerInfo
import ru.elnoto.sleepyowl.core.jellyfin.Account

data class AccountsState(
    val current: Account?,
    val others: List<Account>,
    val localUrl: String?,
    val server: ServerInfo?,
)
