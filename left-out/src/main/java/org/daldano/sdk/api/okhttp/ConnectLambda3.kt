/*
 * Packs two two-argument suspend lambdas into one class and picks between them by classId. invoke
 * casts its first argument to the type that variant expects, makes a new instance through create
 * that keeps the argument in captured, and runs that instance's invokeSuspend at once. The
 * instance invoke was called on is left unchanged. Neither branch of invokeSuspend suspends, so
 * its return value is the lambda's result.
 */
package org.daldano.sdk.api.okhttp

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.daldano.sdk.api.sockets.SocketConnectionState
import ru.elnoto.sleepyowl.core.jellyfin.AccountStore

// classId 0: checks that the socket is no longer connecting; otherwise: clears the legacy account preferences
internal class ConnectLambda3(arity: Int, completion: Continuation<Any?>?, private val classId: Byte) : SuspendLambda(arity, completion), Function2<Any?, Any?, Any> {

	/**
	 * The no-argument form builds the preference-clearing variant (classId 1) with no completion.
	 */
	constructor() : this(2, null, 1)

	var captured: Any? = null

	override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId) {
		0.toByte() -> ConnectLambda3(2, completion as Continuation<Any?>, 0).also {
			it.captured = obj
		}
		else -> ConnectLambda3(2, completion as Continuation<Any?>, 1).also {
			it.captured = obj
		}
	} as Continuation<Unit>

	override fun invoke(p1: Any?, p2: Any?): Any = when (classId) {
		0.toByte() -> (create(p1 as SocketConnectionState, p2 as Continuation<*>) as ConnectLambda3).invokeSuspend(Unit)
		else -> (create(p1 as MutablePreferences, p2 as Continuation<*>) as ConnectLambda3).invokeSuspend(Unit)
	}

	override fun invokeSuspend(result: Any?): Any = when (classId) {
		0.toByte() -> {
			val state = this.captured as SocketConnectionState
			// Gives a Boolean: true for every state except Connecting.
			state != SocketConnectionState.Connecting
		}
		else -> {
			val prefs = this.captured as MutablePreferences
			for (key in
				arrayOf(
					AccountStore.LEGACY_URL,
					AccountStore.LEGACY_TOKEN,
					AccountStore.LEGACY_USER_ID,
					AccountStore.LEGACY_USER_NAME,
				)
			) {
				prefs.remove(key = key)
			}
			Unit
		}
	}
}
