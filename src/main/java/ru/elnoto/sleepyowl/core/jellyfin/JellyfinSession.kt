package ru.elnoto.sleepyowl.core.jellyfin

import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.okhttp.OkHttpFactory
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticationResult
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import java.util.UUID

/** Активная сессия Jellyfin и сохранённые аккаунты: восстановление, вход, переключение, выход. */
class JellyfinSession(
    private val platform: AndroidJellyfinPlatform,
    stores: PreferenceStores,
    client: OkHttpClient,
    val routing: ServerRouting,
) {
    private val store = AccountStore(stores.get("jellyfin_session"))

    val jellyfin = createJellyfin {
        context = platform.context
        clientInfo = ClientInfo(name = "SleepyOwl", version = "0.1.0")
        val physicalAddress = Settings.Secure.getString(
            platform.context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // device_name в Settings.Global может отсутствовать или быть пустым:
        // тогда имя собирается из производителя и модели.
        val deviceName = Settings.Global.getString(
            platform.context.contentResolver,
            Settings.Global.DEVICE_NAME,
        )?.takeIf { it.isNotBlank() }
            ?: run {
                val maker = Build.MANUFACTURER
                val model = Build.MODEL
                // Maker M and model X give "M X". A model already starting with M is used alone.
                if (model.startsWith(maker) || maker.isBlank()) model else "$maker $model"
            }
        deviceInfo = DeviceInfo(physicalAddress, deviceName)
        // Запросы SDK идут через общий OkHttp-клиент приложения.
        apiClientFactory = OkHttpFactory(client)
    }

    /**
     * Serialises every change to the account list and the active session.
     */
    private val mutex = Mutex()

    /** Один HTTP-клиент на все серверы и аккаунты, меняем ему base url и токен. */
    lateinit var api: ApiClient

    /** Настроить SDK на аккаунт: базовый адрес, токен и текущую сессию. */
    private fun activate(account: Account) {
        api.update(
            baseUrl = account.serverUrl,
            accessToken = account.accessToken,
        )
        routing.set(account.localUrl, account.serverUrl)
        _session.value = SessionInfo(
            accountId = account.id,
            serverId = account.serverId,
            serverUrl = account.serverUrl,
            userId = account.userId,
            userName = account.userName,
            accessToken = account.accessToken,
        )
        // Сбрасываем отметку проверки, чтобы сразу перепроверить локальный адрес.
        localCheckedAt = 0L
        refreshLocalAddress()
    }

    /** Сохранённые на устройстве аккаунты. */
    private val _accounts = MutableStateFlow<List<Account>>(emptyList())
    val accounts = _accounts.asStateFlow()

    // Время последней проверки локального адреса (elapsedRealtime); 0 — проверить при первом же вызове.
    @Volatile private var localCheckedAt = 0L

    /**
     * Собрать полный адрес для запроса: внешний адрес или относительный путь переводится
     * на текущий (локальный, если он известен), и добавляется ApiKey, если ключа ещё нет.
     */
    fun authorizedUrl(url: String): String {
        val session = requireSession()
        val external = session.serverUrl
        val local = routing.localUrl ?: external
        var resolved = url
        val onServer = resolved.startsWith(external) || resolved.startsWith(local) ||
            !resolved.startsWith("http")
        // A URL on the external address keeps its path but moves to the current base. A path
        // without a scheme gets the base prepended; other absolute URLs are left as they are.
        if (resolved.startsWith(external)) {
            resolved = local + resolved.removePrefix(external)
        } else if (!resolved.startsWith("http")) {
            resolved = local + resolved
        }
        if (onServer && !resolved.contains("ApiKey=", ignoreCase = true) &&
            !resolved.contains("api_key=")
        ) {
            // A URL that already has a query string gets the key added with '&' instead of '?'.
            val separator = if (resolved.contains('?')) '&' else '?'
            resolved = "$resolved${separator}ApiKey=${session.accessToken}"
        }
        return resolved
    }

    /** Выполнить запрос к серверу в IO-диспетчере; клиент [api] — и получатель, и аргумент блока. */
    suspend fun <T> call(block: suspend ApiClient.(ApiClient) -> T): T =
        withContext(Dispatchers.IO) { block(api, api) }

    private val _session = MutableStateFlow<SessionInfo?>(null)
    val session = _session.asStateFlow()

    /** true, когда сохранённые аккаунты уже прочитаны при запуске. */
    private val _restored = MutableStateFlow(false)
    val restored = _restored.asStateFlow()

    /** Уведомления об изменении пользовательских данных. */
    internal val _userDataChanges = MutableSharedFlow<UUID>(
        extraBufferCapacity = 16,
    )
    val userDataChanges = _userDataChanges.asSharedFlow()

    /** Сообщить, что пользовательские данные элемента [itemId] изменились. */
    fun bumpUserData(itemId: UUID) {
        _userDataChanges.tryEmit(itemId)
    }

    /** Фоновые задачи, не привязанные к жизни экрана. */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Локальный адрес перестал отвечать — перепроверяем его без ожидания интервала.
        routing.onLocalFailed = {
            localCheckedAt = 0L
            refreshLocalAddress()
        }
    }

    /** Удалить неактивный аккаунт с устройства, отозвав его токен на сервере. */
    suspend fun forget(accountId: String) {
        mutex.withLock {
            val account = _accounts.value.firstOrNull { it.id == accountId }
            // Активный аккаунт так не удаляется.
            if (account == null || account.id == _session.value?.accountId) return
            // A separate client built for the forgotten account, so the shared api keeps the
            // active account's base URL and token. It reuses api.deviceInfo, so the revoked
            // session belongs to this device.
            revoke {
                jellyfin.createApi(
                    baseUrl = account.serverUrl,
                    accessToken = account.accessToken,
                    deviceInfo = api.deviceInfo,
                )
            }
            _accounts.value = store.update(_session.value?.accountId) { list ->
                list.filterNot { it.id == accountId }
            }.sortedBy { it.userName }
        }
    }

    /** Выйти из текущего аккаунта: отозвать токен и убрать аккаунт с устройства. */
    suspend fun logout() {
        mutex.withLock {
            val current = _session.value ?: return
            // Revoke runs while api still holds the token, before it is cleared below.
            revoke { api }
            // Passing null leaves no current account in the store.
            _accounts.value = store.update(null) { list ->
                list.filterNot { it.id == current.accountId }
            }
            api.update(accessToken = null)
            routing.set(null, null)
            _session.value = null
        }
    }

    /** Перенести сохранённую сессию старого формата в список аккаунтов. */
    private suspend fun migrateLegacy(): Account? {
        val legacy = store.legacySession() ?: return null
        // A network read. If it returns null, the server URL stands in as the server id.
        val serverId = withContext(Dispatchers.IO) { readServerId(legacy.url) }
        val account = Account(
            serverId = serverId ?: legacy.url,
            serverName = "",
            serverUrl = legacy.url,
            userId = legacy.userId,
            userName = legacy.userName,
            accessToken = legacy.token,
            localUrl = null,
            lastUsedAt = System.currentTimeMillis(),
        )
        // The new account is written before the legacy session is dropped. A failure between the
        // two steps keeps the old data.
        store.update(account.id) { listOf(account) }
        store.dropLegacySession()
        Log.i("Migrated the saved session to account %s", account.id)
        return account
    }

    /** Сгенерировать и сохранить новый device id, возвращает его. */
    suspend fun newDeviceId(): String {
        val newId = UUID.randomUUID().toString()
        store.setDeviceId(newId)
        return newId
    }

    /** Перепроверить локальный адрес сервера в фоне, не чаще раза в [LOCAL_CHECK_INTERVAL_MS]. */
    fun refreshLocalAddress() {
        val session = _session.value ?: return
        val now = SystemClock.elapsedRealtime()
        // Skips the check when the last probe was less than 10 minutes ago. For example, a probe
        // at 1_000_000 ms blocks a call at 1_300_000 ms, because 300_000 < 600_000. A zero mark
        // always passes.
        if (localCheckedAt != 0L && now - localCheckedAt < LOCAL_CHECK_INTERVAL_MS) return
        // The mark is set before the probe starts, so repeated calls within the interval launch
        // only one probe.
        localCheckedAt = now
        // The probe gets the session captured above, even if the account is switched before it
        // runs.
        backgroundScope.launch { probeLocalAddress(session) }
    }

    /**
     * Найти сервер сессии в локальной сети: сначала сохранённый локальный адрес, затем ответы
     * LAN-поиска с тем же id. Маршрут ставится на первый адрес, который отвечает тем же id
     * сервера, иначе снимается; найденный адрес сохраняется в аккаунте.
     */
    private suspend fun probeLocalAddress(session: SessionInfo) {
        val saved = _accounts.value.firstOrNull { it.id == session.accountId }?.localUrl
        var local = saved?.takeIf { readServerId(it) == session.serverId }
        if (local == null) {
            val reply = runCatching { LocalServerDiscovery(jellyfin).discover() }
                .onFailure { Log.w(it, "LAN discovery failed") }
                .getOrNull()
                ?.find { it.id == session.serverId }
            // Only plain http addresses count as local: an advertised https address is public.
            local = listOfNotNull(reply?.lanUrl, reply?.advertisedUrl?.takeIf { it.startsWith("http://") })
                .distinct()
                .firstOrNull { it != saved && readServerId(it) == session.serverId }
        }
        // Пока шла проверка, могли переключить аккаунт или выйти.
        if (_session.value?.accountId != session.accountId) return
        routing.set(local, session.serverUrl)
        Log.i("Local address of %s: %s", session.serverId, local)
        if (local == null || local == saved) return
        mutex.withLock {
            _accounts.value = store.update(_session.value?.accountId) { list ->
                list.map { if (it.id == session.accountId) it.copy(localUrl = local) else it }
            }.sortedBy { it.userName }
        }
    }

    /** Id сервера по адресу [url] из его публичных сведений; null, если он не ответил. */
    private suspend fun readServerId(url: String): String? =
        runCatching {
            jellyfin.createApi(baseUrl = url, deviceInfo = api.deviceInfo)
                .systemApi.getPublicSystemInfo().content.id
        }.getOrNull()

    fun requireSession(): SessionInfo =
        _session.value ?: error("Нет активной сессии")

    /**
     * Поднять последнюю сохранённую сессию при запуске приложения.
     * Возвращает true, если аккаунт активирован.
     */
    suspend fun restore(): Boolean = mutex.withLock {
        val stored = store.read()
        // Идентификатор устройства создаётся один раз и сохраняется.
        val deviceId = stored.deviceId ?: newDeviceId()
        // The only place api is assigned. Touching it before restore() throws.
        api = jellyfin.createApi(deviceInfo = DeviceInfo(deviceId, platform.deviceName))
        var accounts = stored.accounts
        var currentId = stored.currentId
        if (accounts.isEmpty()) {
            migrateLegacy()?.let { migrated ->
                accounts = listOf(migrated)
                currentId = migrated.id
            }
        }
        _accounts.value = accounts.sortedBy { it.userName }
        // If currentId matches no saved account, nothing is activated and restore() returns false.
        // restored still becomes true.
        val account = accounts.find { it.id == currentId }
        account?.let { activate(it) }
        _restored.value = true
        account != null
    }

    /** Отозвать access token на сервере, не дольше [REVOKE_TIMEOUT_MS]; сбой только пишется в лог. */
    private suspend fun revoke(client: () -> ApiClient) {
        runCatching {
            // The timeout covers the whole call. Timeout and errors are only logged, so forget and
            // logout always continue.
            withTimeout(REVOKE_TIMEOUT_MS) {
                withContext(Dispatchers.IO) {
                    client().sessionApi.reportSessionEnded()
                }
            }
        }.onFailure { Log.w(it, "Token not revoked on the server") }
    }

    /** Сохранить аккаунт первым в списке, заменив прежнюю запись с тем же id. */
    private suspend fun save(account: Account) {
        // The store keeps the most recent account first. The published list is re-sorted by user
        // name.
        _accounts.value = store.update(account.id) { list ->
            listOf(account) + list.filterNot { it.id == account.id }
        }.sortedBy { it.userName }
    }

    /** Сохранить и активировать аккаунт после успешной авторизации на сервере. */
    internal suspend fun signedIn(server: Server, result: AuthenticationResult) {
        mutex.withLock {
            val accessToken = result.accessToken ?: error("Сервер не вернул токен")
            val user = result.user ?: error("Сервер не вернул пользователя")
            // Server id sources, in order: the auth result, then the user record, then the id the
            // server reported earlier.
            val serverId = result.serverId ?: user.serverId ?: server.id
            val account = Account(
                serverId = serverId,
                serverName = server.name,
                serverUrl = server.url,
                userId = user.id,
                userName = user.name ?: "",
                accessToken = accessToken,
                localUrl = server.localUrl,
                lastUsedAt = System.currentTimeMillis(),
            )
            save(account)
            activate(account)
        }
    }

    /** Переключиться на сохранённый аккаунт, отметив время его использования. */
    suspend fun switchTo(accountId: String) {
        mutex.withLock {
            // Throws NoSuchElementException when the id is not among the saved accounts.
            val account = _accounts.value.first { it.id == accountId }
                .copy(lastUsedAt = System.currentTimeMillis())
            save(account)
            activate(account)
        }
    }
}

private const val REVOKE_TIMEOUT_MS = 8_000L

private const val LOCAL_CHECK_INTERVAL_MS = 600_000L
