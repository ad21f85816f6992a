/*
 * Immutable snapshot of the login flow's UI: the current step, server discovery, manual entry,
 * profiles, sign-in progress, quick-connect state and completion.
 */
package ru.elnoto.sleepyowl.ui.login

/**
 * The defaults describe a fresh screen: the server step, no servers, nothing busy, no errors, an
 * empty server line and quick connect loading.
 */
data class LoginState(
    val step: LoginStep = LoginStep.Server,
    val servers: List<ServerCardModel> = emptyList(),
    val searching: Boolean = false,
    val searched: Boolean = false,
    val manualOpen: Boolean = false,
    val manualBusy: Boolean = false,
    val manualError: String? = null,
    val serverLine: String = "",
    val profiles: List<ProfileModel> = emptyList(),
    val profileError: String? = null,
    val prefillUser: String = "",
    val loginBusy: Boolean = false,
    val loginError: String? = null,
    val quickConnect: QuickConnectState = QuickConnectState.Loading,
    val done: Boolean = false,
)
