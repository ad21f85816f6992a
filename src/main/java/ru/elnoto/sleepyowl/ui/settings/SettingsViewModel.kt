package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.AndroidUiPlatform
import ru.elnoto.sleepyowl.core.data.LanguageSettings
import ru.elnoto.sleepyowl.core.data.ServerInfo
import ru.elnoto.sleepyowl.core.data.UserSettingsRepository
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences

/**
 * View-model экрана настроек: плеерные [PlaybackDefaults] и [SubtitleStyle], языки аккаунта ([languages]),
 * список аккаунтов со сведениями о сервере ([accounts]) и сводка «О приложении» ([about]).
 */
class SettingsViewModel(
    platform: AndroidUiPlatform,
    internal val session: JellyfinSession,
    internal val prefs: PlaybackPreferences,
    internal val userSettings: UserSettingsRepository,
    private val probe: AndroidCapabilitiesProbe,
) : ViewModel() {
    /**
     * Eagerly keeps the latest value even with no collectors. Until prefs emit, readers see
     * PlaybackDefaults().
     */
    val defaults: StateFlow<PlaybackDefaults> =
        prefs.defaults.stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackDefaults())
    val subtitleStyle: StateFlow<SubtitleStyle> =
        prefs.subtitleStyle.stateIn(viewModelScope, SharingStarted.Eagerly, SubtitleStyle())

    private val _languages = MutableStateFlow(LanguagesState())
    val languages: StateFlow<LanguagesState> = _languages.asStateFlow()

    private val server = MutableStateFlow<ServerInfo?>(null)

    /** Активный аккаунт, остальные аккаунты, локальный адрес и сведения о сервере. */
    val accounts: StateFlow<AccountsState> =
        combine(session.session, session.accounts, server) { active, all, server ->
            val activeAccount = all.firstOrNull { it.id == active?.accountId }
            // The active account is kept out of the others list. If its id is not among the
            // accounts, activeAccount is null.
            AccountsState(
                activeAccount,
                all.filter { it.id != active?.accountId },
                session.routing.localUrl,
                server
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AccountsState(null, emptyList(), null, null))

    /**
     * Stays false until the probe answers.
     */
    var dolbyVisionCapable: Boolean by mutableStateOf(false)
        private set

    /** Доступен ли тур по приложению на этой платформе. */
    val tourAvailable: Boolean = platform.tourAvailable

    /** Статическая сводка для экрана «О приложении». */
    val about: About = About(
        platform.version,
        platform.device,
    )

    init {
        loadLanguages()
        viewModelScope.launch { dolbyVisionCapable = probe.dolbyVisionSupported() }
        // Until serverInfo returns, accounts emits with a null server.
        viewModelScope.launch { server.value = userSettings.server() }
    }

    fun loadLanguages() {
        // Clearing first makes setLanguages ignore edits until fresh settings arrive from the
        // session.
        _languages.value = LanguagesState()
        viewModelScope.launch {
            // A failed load leaves no settings and shows the error with a retry.
            _languages.value = runCatching { LanguagesState(settings = userSettings.languages()) }
                .getOrElse { LanguagesState(error = it.message ?: it.toString()) }
        }
    }

    /** Плеерные дефолты. */
    fun setDefaults(defaults: PlaybackDefaults) {
        viewModelScope.launch { prefs.setDefaults(defaults) }
    }

    /** Языки аккаунта: сохраняем только после загрузки текущих и только при изменении. */
    fun setLanguages(settings: LanguageSettings) {
        // Null settings means they are not loaded yet, so the edit is dropped. Settings equal to
        // the current ones are not saved again.
        val current = _languages.value.settings ?: return
        if (settings == current) return
        // The state updates before the save finishes. A failed save is shown under the values.
        _languages.value = LanguagesState(settings = settings)
        viewModelScope.launch {
            runCatching { userSettings.setLanguages(settings) }
                .onFailure { e -> _languages.update { it.copy(error = e.message ?: e.toString()) } }
        }
    }

    /** Делает [account] активным. */
    suspend fun switchTo(account: Account) {
        session.switchTo(account.id)
    }

    /** Стиль надписей. */
    fun setSubtitleStyle(style: SubtitleStyle) {
        viewModelScope.launch { prefs.setSubtitleStyle(style) }
    }
}

/**
 * done() runs only after logout returns; if logout throws, done is never called.
 */
suspend fun SettingsViewModel.logoutThen(done: () -> Unit) {
    session.logout()
    done()
}

suspend fun SettingsViewModel.forgetSession(userId: String) {
    session.forget(userId)
}

suspend fun SettingsViewModel.saveDefaults(defaults: PlaybackDefaults) {
    prefs.setDefaults(defaults)
}

suspend fun SettingsViewModel.saveSettingsSubtitleStyle(style: SubtitleStyle) {
    prefs.setSubtitleStyle(style)
}
