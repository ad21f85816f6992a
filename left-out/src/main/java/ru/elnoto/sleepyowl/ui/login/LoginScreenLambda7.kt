/*
 * Composable body for part of the login screen, chosen by classId. Value 0 emits a row node with a
 * status dot and a status message derived from LoginState. Any other value emits only the server
 * line as small dimmed monospace text. Both branches check the changed bits first and skip to the
 * group end when recomposition can reuse the previous output.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Dp
import androidx.tracing.Trace

import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import okhttp3.internal.ws.WebSocketProtocol

import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Содержимое экрана входа по [classId]: 0 — строка статуса поиска серверов,
 * иначе — строка с адресом сервера.
 */
class LoginStatusContent(private val state: LoginState, private val classId: Byte) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Only 0 has its own branch. Every other classId falls through to the server-line code
        // after the when.
        val selector = classId.toInt()
        when (selector) {
            0 -> {
                val state = state
                composer as GapComposer
                changed as Int
                // The body runs unless the low two bits of changed equal 2. In that case the group
                // is skipped with skipToGroupEnd.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    val vertical = Alignment.CenterVertically
                    // The children are spaced 7 dp apart and vertically centred.
                    val policy = rowMeasurePolicy(
                        Arrangement.SpacedAligned(Dp(7.0f), true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())),
                        vertical,
                        composer,
                        54
                    )
                    // The key hash and composition locals are read before the node starts, so they
                    // can be set on it below.
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = materializeModifier(composer, Modifier.Companion)
                    composer.startReusableNode()
                    // A new LayoutNode is created only on the first insertion. Later passes reuse
                    // the existing node.
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                    // The modifier is set after reconcile, following the policy, locals and key
                    // hash.
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The dot is green and receives state.searching as its second argument.
                    WebSocketProtocol.StatusDot_CqoSGlc(AppColors.Green, state.searching, null, 0.0f, composer, 0)
                    // Until a search has finished, or while one is running, the "searching"
                    // message is shown. For example, searching=false, searched=true and no servers
                    // selects the "enter an address" message.
                    val text = if (state.searching || !state.searched) {
                        "Ищем Jellyfin в локальной сети"
                    } else if (state.servers.isEmpty()) {
                        "В локальной сети серверов нет — введите адрес"
                    } else {
                        "Серверы Jellyfin"
                    }
                    BasicText_RWo7tUw(
                        text,
                        null,
                        AppType.BodyLarge.copy(color = AppColors.TextMuted),
                        0, false, 0, 0,
                        composer, 0, 1018
                    )
                    // This closes the row node, so the dot and text emitted above become its
                    // children.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
        val state = state
        composer as GapComposer
        changed as Int
        // Same skip rule as the status branch.
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
            val serverLine = state.serverLine
            BasicText_RWo7tUw(
                serverLine,
                null,
                AppType.MonoMeta.copy(
                    color = AppColors.TextDim,
                    fontSize = Trace.getSp(11)
                ),
                0, false, 0, 0,
                composer, 0, 1018
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
