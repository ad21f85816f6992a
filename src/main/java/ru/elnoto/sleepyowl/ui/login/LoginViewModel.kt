/*
 * Runs the login screen as a three-step flow (server, profile, login), with the step path kept in
 * a history stack and everything shown published through one LoginState flow. On creation it goes
 * straight to the profiles of the active or first saved account; with no saved account it starts
 * on server selection. Every step change goes through go or back, which update state and then call
 * enterStep, which cancels the previous step's background job and starts either a network search
 * loop or a Quick Connect loop. Server tiles merge discovered, saved and typed servers, and
 * profile tiles merge saved accounts, public users and an "other" tile. Failures are turned into
 * user messages by describe.
 */
package ru.elnoto.sleepyowl.ui.login

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.jellyfin.Account
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.core.jellyfin.PublicUser
import ru.elnoto.sleepyowl.core.jellyfin.QuickConnectExpiredException
import ru.elnoto.sleepyowl.core.jellyfin.Server
import ru.elnoto.sleepyowl.core.jellyfin.ServerLogin
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

/**
 * Pause between discovery rounds in searchLoop.
 */
private const val SEARCH_INTERVAL_MS = 8_000L
/**
 * Wait after a failed Quick Connect start before asking for a new code.
 */
private const val RETRY_INTERVAL_MS = 5_000L
/**
 * Interval between approval checks of a shown Quick Connect code.
 */
private const val POLL_INTERVAL_MS = 3_000L
/**
 * Local lifetime of a code, measured on elapsedRealtime; it only ends polling when approval reads
 * keep failing.
 */
private const val QUICK_CONNECT_TTL_MS = 600_000L

/** Состояние экрана входа: выбор сервера, профиля и сам вход. */
class LoginViewModel(
    private val session: JellyfinSession,
    private val login: ServerLogin,
) : ViewModel() {
    /**
     * Single source of screen state; every change is a copy made inside update.
     */
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /**
     * Result of the latest discovery round; toCard also uses it to decide whether a tile is LAN.
     */
    private var discovered: List<Server> = emptyList()
    /**
     * Stack of visited steps whose last entry is always the current step; init puts Server at the
     * bottom and back never removes it.
     */
    private val history = ArrayDeque<LoginStep>()
    /**
     * Background work of the current step, replaced by each enterStep call.
     */
    private var stepJob: Job? = null
    /**
     * Fresh details of saved servers keyed by server id, filled once each time searchLoop starts.
     */
    private var probed: Map<String, Server> = emptyMap()
    /**
     * Public users of the most recently loaded server, read by profiles().
     */
    private var publicUsers: List<PublicUser> = emptyList()
    /**
     * Selected server; asynchronous loaders compare against it to drop results for a server that
     * is no longer selected.
     */
    private var server: Server? = null
    /** Сервер, введённый вручную. */
    private var typed: Server? = null

    /** Последний фокус на каждом шаге. */
    val focus = LoginStep.entries.associateWith { ScreenFocus(null) }

    /**
     * The active account is preferred; if its id is missing from the list, the first account is
     * used, and with no accounts the screen stays on Server. With an account, history becomes
     * [Server, Profile], so back leads to server selection.
     */
    init {
        val accounts = session.accounts.value
        val active = session.session.value
        val account = if (active != null) {
            accounts.firstOrNull { it.id == active.accountId } ?: accounts.firstOrNull()
        } else {
            accounts.firstOrNull()
        }

        history += LoginStep.Server
        // Есть сохранённый аккаунт — сразу открываем профили его сервера.
        if (account != null) {
            val saved = account.asServer()
            server = saved
            history += LoginStep.Profile
            _state.update { it.copy(step = LoginStep.Profile, serverLine = serverLine(saved), profiles = profiles(saved)) }
            viewModelScope.launch { loadPublicUsers(saved) }
            // An empty saved name means the header would show only the address, so the server is
            // probed for its name.
            if (saved.name.isEmpty()) viewModelScope.launch { probeServer(saved) }
        }
        // Runs after the step is decided: Profile starts no job, Server starts the search loop.
        enterStep()
    }

    /** Запускает фоновую работу текущего шага: поиск серверов или Quick Connect. */
    fun enterStep() {
        // Cancelling takes effect at the suspension points of the running loop, such as its
        // delays.
        stepJob?.cancel()
        stepJob = when (_state.value.step) {
            LoginStep.Server -> viewModelScope.launch { searchLoop() }
            LoginStep.Profile -> null
            // Without a selected server the Login step runs no Quick Connect.
            LoginStep.Login -> server?.let { viewModelScope.launch { runQuickConnect(it) } }
        }
    }

    /** Переход на шаг с записью в историю. */
    fun go(step: LoginStep) {
        // Going to the current step again is ignored, so history holds no consecutive duplicates
        // and the running job is not restarted.
        if (history.last() == step) return
        history += step
        // Без подставленного имени фокус на шаге входа начинается заново.
        if (step == LoginStep.Login && _state.value.prefillUser.isEmpty()) focus.getValue(LoginStep.Login).lastKey = null
        _state.update { it.copy(step = step, loginError = null, profileError = null) }
        enterStep()
    }

    /** Шаг назад по истории; на первом шаге и во время входа ничего не делает. */
    fun back() {
        // A size above one keeps the Server step at the bottom; loginBusy blocks leaving while a
        // password login is in flight.
        if (history.size > 1 && !_state.value.loginBusy) {
            history.removeLast()
            _state.update { it.copy(step = history.last()) }
            enterStep()
        }
    }

    /**
     * Builds tiles in a fixed order: saved accounts of this server, public users not already saved
     * (matched by userId), then the "other" tile. The key prefixes "acc-" and "usr-" and the key
     * "other" are what selectProfile dispatches on.
     */
    private fun profiles(server: Server): List<ProfileModel> {
        val active = session.session.value?.accountId
        val signedIn = session.accounts.value.filter { it.serverId == server.id }
        val signedInUserIds = signedIn.mapTo(mutableSetOf()) { it.userId }
        val models = buildList {
            signedIn.forEach { account ->
                val meta = when {
                    account.id == active -> "сейчас"
                    account.lastUsedAt > 0 -> {
                        val zone = ZoneId.systemDefault()
                        // Counts calendar days in the system zone, not 24-hour spans: last used at
                        // 23:50 yesterday and now 00:10 gives 1, "вчера". A future timestamp gives
                        // a negative count, which falls into "сегодня".
                        val days = ChronoUnit.DAYS.between(
                            Instant.ofEpochMilli(account.lastUsedAt).atZone(zone).toLocalDate(),
                            LocalDate.now(zone),
                        )
                        when {
                            days <= 0 -> "сегодня"
                            days == 1L -> "вчера"
                            // Example: three days gives "3 дня назад", seven gives "7 дней назад",
                            // thirty or more gives "давно".
                            days in 2L..4L -> "$days дня назад"
                            days < 30 -> "$days дней назад"
                            else -> "давно"
                        }
                    }
                    else -> ""
                }
                add(ProfileModel("acc-${account.id}", account.userName, meta, account.userId.toString()))
            }
            publicUsers.filter { it.id !in signedInUserIds }.forEach { user ->
                add(ProfileModel("usr-${user.id}", user.name, if (user.hasPassword) "пароль" else "без пароля", user.id.toString()))
            }
            add(ProfileModel("other", "Другой", "QR или пароль", ""))
        }
        return ArrayList(models)
    }

    /** Открывает форму ввода адреса сервера. */
    fun openManual() {
        _state.update { it.copy(manualOpen = true, manualError = null) }
    }

    fun connectManual(url: String) {
        // Пока идёт проверка введённого адреса, повторный запуск игнорируется.
        if (_state.value.manualBusy) return
        _state.update { it.copy(manualBusy = true, manualError = null) }
        viewModelScope.launch { quickConnectManual(url) }
    }

    /**
     * Clears the busy flag before checking the result; on success the server is kept as typed, so
     * it stays among the tiles, and is then picked like a tile.
     */
    private suspend fun quickConnectManual(url: String) {
        val found = login.find(url)
        _state.update { it.copy(manualBusy = false, manualError = if (found == null) "Сервер не найден" else null) }
        if (found == null) return
        typed = found
        publishServers()
        pick(found)
    }

    /**
     * Marks at most one tile, the one whose key equals key; null clears every mark.
     */
    fun markBusy(key: String?) {
        _state.update { it.copy(servers = it.servers.map { m -> m.copy(busy = m.key == key) }) }
    }

    /** Выбирает сервер, подгружает его профили и переходит к профилям или сразу ко входу. */
    suspend fun pick(server: Server) {
        this.server = server
        markBusy(cardKey(server))
        loadPublicUsers(server)
        markBusy(null)
        val profiles = profiles(server)
        _state.update { it.copy(serverLine = serverLine(server), profiles = profiles, prefillUser = "") }
        go(if (profiles.size == 1) LoginStep.Login else LoginStep.Profile)
    }

    /** Плитка сервера: выбирает сервер, к которому она относится. */
    fun selectServer(card: ServerCardModel) {
        // Looks the card up in the current merged list; a card whose server is no longer listed is
        // ignored.
        val server = servers().firstOrNull { cardKey(it) == card.key } ?: return
        viewModelScope.launch { pick(server) }
    }

    /** Сохранённый аккаунт сразу становится активным; публичный пользователь и «Другой» ведут ко входу. */
    fun selectProfile(profile: ProfileModel) {
        // The part after "acc-" is the account id handed to switchTo; success sets done, failure
        // shows profileError.
        if (profile.key.startsWith("acc-")) {
            viewModelScope.launch {
                try {
                    session.switchTo(profile.key.removePrefix("acc-"))
                    _state.update { it.copy(done = true) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(e, "Account not switched")
                    _state.update { it.copy(profileError = describe(e)) }
                }
            }
            return
        }
        // A public user's name is filled in; the "other" tile leaves the field empty.
        _state.update { it.copy(prefillUser = if (profile.key == "other") "" else profile.name) }
        go(LoginStep.Login)
    }

    /**
     * A failed load yields an empty list, so the profiles show only saved accounts and "other".
     */
    private suspend fun loadPublicUsers(server: Server) {
        publicUsers = try {
            login.publicUsers(server)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d(e, "Public users not loaded")
            emptyList()
        }
        // Профили обновляем, только если этот сервер всё ещё выбран.
        if (this.server == server) _state.update { it.copy(profiles = profiles(server)) }
    }

    /**
     * A null probe result leaves the header unchanged; only the probed name is used, the account's
     * own URL stays.
     */
    private suspend fun probeServer(account: Server) {
        val probed = login.probe(account.requestUrl) ?: return
        // Пока шла проверка, мог быть выбран другой сервер.
        if (server != account) return
        _state.update { it.copy(serverLine = serverLine(account.copy(name = probed.name))) }
    }

    /** Периодически ищет серверы в сети, пока шаг выбора сервера активен. */
    private suspend fun searchLoop() = coroutineScope {
        publishServers()
        launch {
            // Saved servers are probed one after another; those returning null are left out and
            // keep their saved data.
            probed = savedServers()
                .mapNotNull { saved -> login.probe(saved.requestUrl)?.let { saved.id to it } }
                .toMap()
            publishServers()
        }
        while (isActive) {
            // searching spans each round; searched stays true once any round has finished.
            _state.update { it.copy(searching = true) }
            discovered = login.discover()
            _state.update { it.copy(searching = false, searched = true) }
            publishServers()
            delay(SEARCH_INTERVAL_MS)
        }
    }

    /**
     * One entry per server id, taken from the first account with that id.
     */
    private fun savedServers() = session.accounts.value.distinctBy { it.serverId }.map { account ->
        account.asServer()
    }

    private fun Account.asServer() = Server(serverId, serverName, serverUrl, localUrl)

    /** Найденные серверы идут первыми, затем сохранённые и введённый вручную. */
    private fun servers(): List<Server> {
        // Insertion order gives the tile order. A discovered server wins over a saved or typed one
        // with the same id; a probed copy replaces a saved one but keeps the saved url.
        val byId = LinkedHashMap<String, Server>()
        discovered.forEach { byId[it.id] = it }
        savedServers().forEach { saved ->
            if (!byId.containsKey(saved.id)) {
                byId[saved.id] = probed[saved.id]?.copy(url = saved.url) ?: saved
            }
        }
        typed?.let { if (!byId.containsKey(it.id)) byId[it.id] = it }
        return byId.values.toList()
    }

    /** Пересобирает плитки серверов, сохраняя отметку занятой плитки. */
    private fun publishServers() {
        // Rebuilding keeps the busy mark, so a refresh during pick does not clear it.
        val busyKey = _state.value.servers.firstOrNull { it.busy }?.key
        _state.update { state ->
            state.copy(servers = servers().map { it.toCard(busy = cardKey(it) == busyKey) })
        }
    }

    /**
     * The address prefers localUrl and drops an http or https prefix; an empty name shows as
     * "Jellyfin".
     */
    private fun Server.toCard(busy: Boolean) = ServerCardModel(
        key = cardKey(this),
        name = name.ifEmpty { "Jellyfin" },
        address = (localUrl ?: url).removePrefix("http://").removePrefix("https://"),
        // LAN — только если у сервера есть локальный адрес и он найден поиском.
        where = if (localUrl == null || discovered.none { it.id == id }) "ИНТЕРНЕТ" else "LAN",
        ping = pingMs?.let { "$it мс" },
        version = version,
        busy = busy,
    )

    /** Вход по имени и паролю на выбранный сервер. */
    fun submitLogin(username: String, password: String) {
        // With no selected server nothing happens; loginBusy stays set until the request ends
        // either way.
        val server = server ?: return
        _state.update { it.copy(loginBusy = true, loginError = null) }
        viewModelScope.launch {
            try {
                login.login(server, username, password)
                _state.update { it.copy(loginBusy = false, done = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(e, "Login failed")
                _state.update { it.copy(loginBusy = false, loginError = describe(e)) }
            }
        }
    }

    /** Показывает код Quick Connect и ждёт подтверждения; при ошибке или истечении кода начинает заново. */
    private suspend fun runQuickConnect(server: Server) {
        // Each outer pass requests a new code. A start failure retries after RETRY_INTERVAL_MS,
        // and a null code means Quick Connect is disabled, which ends the loop.
        while (true) {
            _state.update { it.copy(quickConnect = QuickConnectState.Loading) }
            val code = try {
                login.startQuickConnect(server)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(e, "Quick Connect not started")
                _state.update { it.copy(quickConnect = QuickConnectState.Failed(describe(e))) }
                delay(RETRY_INTERVAL_MS)
                continue
            }
            if (code == null) {
                _state.update { it.copy(quickConnect = QuickConnectState.Disabled) }
                return
            }

            // The QR is built on the Default dispatcher rather than the caller's thread.
            val qr = withContext(Dispatchers.Default) { login.quickConnectQr(server, code) }
            val expires = SystemClock.elapsedRealtime() + QUICK_CONNECT_TTL_MS
            // A six-character code is split for reading, e.g. "123456" shows as "123 456"; other
            // lengths are shown as is.
            val shown = code.code.let { if (it.length == 6) it.substring(0, 3) + " " + it.substring(3) else it }
            _state.update { it.copy(quickConnect = QuickConnectState.Code(shown, qr, expires)) }
            // Leaving this loop returns to the outer loop, which fetches a fresh code. A
            // server-reported expiry leaves at once; read errors leave only after the local
            // lifetime has passed; a failed login after approval shows loginError and then gets a
            // new code.
            poll@ while (true) {
                delay(POLL_INTERVAL_MS)
                val approved = try {
                    login.isQuickConnectApproved(server, code.secret)
                } catch (e: QuickConnectExpiredException) {
                    break@poll
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d(e, "Quick Connect state not read")
                    if (SystemClock.elapsedRealtime() > expires) break@poll
                    continue@poll
                }
                if (!approved) continue@poll
                try {
                    login.loginQuickConnect(server, code.secret)
                    _state.update { it.copy(done = true) }
                    return
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(e, "Quick Connect login failed")
                    _state.update { it.copy(loginError = describe(e)) }
                    break@poll
                }
            }
        }
    }

    /**
     * Walks the cause chain to the first InvalidStatusException; a wrapped 401 still gives the
     * credentials message, and a chain without one gives the connection message.
     */
    private fun describe(cause: Throwable) =
        when (val status = generateSequence(cause) { it.cause }.filterIsInstance<InvalidStatusException>().firstOrNull()?.status) {
            401 -> "Неверное имя пользователя или пароль"
            403 -> "Вход запрещён для этого пользователя"
            null -> "Нет связи с сервером"
            else -> "Сервер ответил ошибкой $status"
        }

    /**
     * Shared key form for tiles, so markBusy, publishServers and selectServer match servers by id.
     */
    private fun cardKey(server: Server) = "srv-${server.id}"

    /**
     * Empty parts are dropped: a server with no name shows only its address without the scheme.
     */
    private fun serverLine(server: Server) = listOf(server.name, server.url.removePrefix("http://").removePrefix("https://"))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}
