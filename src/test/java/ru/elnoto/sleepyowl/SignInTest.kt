package ru.elnoto.sleepyowl

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import stubs.jellyfin.JellyfinStandIn

class SignInTest : TvTest() {
    @Test
    fun aServerFoundOnTheNetworkShowsAsATileThatLeadsToItsProfilesAndBack() {
        tv.start()
        // the app searches when the step opens, and the SDK waits for answers a few seconds
        waitFor(server.serverName, 30_000)
        val tile = screen().lines().first { server.serverName in it }
        assertTrue(tile, "СЕРВЕР · LAN" in tile && "127.0.0.1:${server.port}" in tile)
        // the tile takes the focus a few frames after it shows
        waitUntil("the tile focused") { server.serverName in focused() }
        press("ok")
        waitFor("Кто смотрит?")
        // the server's public users, the hidden one not among them, and the tile for another user
        val profiles = screen()
        assertTrue(profiles, "anna | пароль" in profiles && "boris | без пароля" in profiles && "Другой" in profiles)
        assertFalse(profiles, "keeper" in profiles)
        press("back")
        waitFor("Выберите сервер")
    }

    @Test
    fun aTypedAddressWithoutSchemeConnectsAndOneWhereNoServerAnswersShowsTheError() {
        withoutDiscovery()
        tv.start()
        waitFor("Выберите сервер")
        press("ok", "text 127.0.0.1:1", "down", "right", "ok")
        waitFor("Сервер не найден")
        press("left", "ok", "del 11", "text 127.0.0.1:${server.port}", "down", "right", "ok")
        waitFor("Кто смотрит?")
    }

    @Test
    fun profilesShowSavedAccountsBeforePublicUsersAndASavedOneSignsInAtOnce() {
        signIn("anna")
        signIn("boris", "")
        // boris leaves: anna stays saved on the device with no current account
        runBlocking { get<JellyfinSession>().logout() }
        tv.start()
        waitFor("boris | без пароля")
        val profiles = screen()
        assertTrue(profiles, "> [A | anna | сегодня]" in profiles && "boris | без пароля" in profiles && "Другой" in profiles)
        assertFalse(profiles, "anna | пароль" in profiles)
        press("ok")
        waitFor("Продолжить просмотр")
    }

    @Test
    fun signInWithNameAndPasswordLandsOnHomeAfterAWrongPasswordShowsTheError() {
        connectTyped()
        press("ok")
        waitFor("Вход в аккаунт")
        assertTrue(screen(), "<edit \"anna\">" in screen())
        press("right", "down", "ok", "text wrong", "down", "ok")
        waitFor("Неверное имя пользователя или пароль")
        press("up", "ok", "del 5", "text owl", "down", "ok")
        waitFor("Продолжить просмотр")
        assertEquals("anna", get<JellyfinSession>().session.value?.userName)
    }

    @Test
    fun quickConnectShowsCodeAndQrRenewsAnExpiredCodeAndSignsInOnceApproved() {
        connectTyped()
        press("right 2", "ok") // «Другой»
        waitFor("Ждём подтверждения")
        assertTrue(screen(), "QR-код для входа" in screen() && "<edit \"\">" in screen())
        val first = code()
        press("wait 3000")
        val runDown = secondsLeft()
        server.expireQuickConnect()
        var waited = 0
        while (code().let { it == null || it == first }) {
            assertTrue("no new code after the old one expired:\n${screen()}", waited < 10_000)
            tv.advance(100); waited += 100
        }
        // the countdown starts again with the new code (from its next frame on)
        tv.advance(100)
        assertTrue(screen(), secondsLeft() > runDown)
        press("approve ${code()!!}")
        waitFor("Продолжить просмотр")
        assertEquals("anna", get<JellyfinSession>().session.value?.userName)
    }

    /** The code on the Quick Connect panel, digits only. */
    private fun code(): String? = Regex("""\b(\d{3}) (\d{3})\b""").find(screen())?.groupValues?.let { it[1] + it[2] }

    private fun secondsLeft(): Int =
        Regex("""код действует (\d+):(\d\d)""").find(screen())!!.groupValues.let { it[1].toInt() * 60 + it[2].toInt() }

    /** Another JVM's stand-in may be on the discovery port: a server found on the network would take the focus. */
    private fun withoutDiscovery() {
        server.close()
        server = JellyfinStandIn(discoveryPort = -1).start()
    }

    /** Connects by the typed address and waits for the profiles (anna first). */
    private fun connectTyped() {
        withoutDiscovery()
        tv.start()
        waitFor("Выберите сервер")
        press("ok", "text http://127.0.0.1:${server.port}", "down", "right", "ok")
        waitFor("Кто смотрит?")
        press("wait 500")
    }
}
