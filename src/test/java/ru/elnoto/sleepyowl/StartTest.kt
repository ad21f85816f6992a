/*
 * Checks app start-up: the declared Application class, that Koin can build every registered
 * definition once an account exists, and which first screen shows with and without a saved
 * account.
 */
package ru.elnoto.sleepyowl

import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.util.UUID

class StartTest : TvTest() {
    @OptIn(KoinInternalApi::class)
    @Test
    fun appStartsAsDeclaredAndKoinResolvesEveryDefinition() {
        assertEquals(SleepyOwlApp::class.java, RuntimeEnvironment.getApplication().javaClass)
        // the view models of the signed-in screens need an account
        signIn()
        val koin = GlobalContext.get()
        // distinct() because one definition can be registered under several keys.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        for (definition in definitions) {
            // view models of one item take its id
            koin.get<Any>(definition.primaryType, definition.qualifier) { parametersOf(UUID.randomUUID()) }
        }
        // Guards against the loop passing over an empty or partly filled registry.
        assertEquals(true, definitions.size > 30)
    }

    @Test
    fun withoutSavedAccountTheFirstStepOfSignInShows() {
        tv.start()
        waitFor("Выберите сервер")
    }

    /**
     * The app is created lazily, so savedAccount writes the store before the app first reads it.
     */
    @LazyApplication(LazyLoad.ON)
    @Test
    fun withSavedAccountTheAppRestoresToHome() {
        savedAccount("anna")
        tv.start()
        waitFor("Продолжить просмотр")
    }
}
