/*
 * Holds the saved state of a suspended LayoutHelper.connect call: a label, six String argument
 * slots, one List slot and the latest result. When resumed, invokeSuspend stores the result and
 * calls connect again with null arguments and this continuation.
 */
package org.daldano.sdk.api.okhttp

import androidx.compose.ui.text.android.LayoutHelper
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ConnectContinuation(
	val helper: LayoutHelper,
	completion: ContinuationImpl,
) : ContinuationImpl(completion) {

	var label: Int = 0

	var arg0: String? = null

	var arg1: String? = null

	var arg2: String? = null

	var arg3: String? = null

	var arg4: String? = null

	var arg5: String? = null

	var arg6: List<*>? = null

	var result: Any? = null

	override fun invokeSuspend(result: Any?): Any? {
		this.result = result
		// Flags the call as a resumption before re-entering connect
		label = label or Int.MIN_VALUE
		return helper.connect(null, null, null, null, null, null, null, this)
	}
}
