/*
 * Formats WebSocket close log messages only when invoked: classId 0 reports closing, any other
 * value reports closed.
 */
package org.daldano.sdk.api.okhttp

internal class OkHttpSocketConnectionListenerLambda1(
	private val classId: Byte,
	private val code: Int,
	private val reason: String,
) : () -> Any {

	override fun invoke(): Any = when (classId) {
		0.toByte() -> "WebSocket is closing, code=$code, reason=$reason"
		else -> "WebSocket has closed, code=$code, reason=$reason"
	}
}
