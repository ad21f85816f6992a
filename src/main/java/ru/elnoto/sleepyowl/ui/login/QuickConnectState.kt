/*
 * Describes the quick-connect login step as loading, disabled, failed with a message, or showing a
 * code with its QR image and expiry time.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.ui.graphics.ImageBitmap

sealed interface QuickConnectState {
    data object Loading : QuickConnectState
    data object Disabled : QuickConnectState
    data class Failed(val message: String) : QuickConnectState
    data class Code(val code: String, val qr: ImageBitmap, val expiresAt: Long) : QuickConnectState
}
