/*
 * Turns each renderer wakeup into empty message 2 on the internal player's handler.
 */
package androidx.media3.exoplayer

class ExoPlayerImplInternalWakeupListener(val playerInternal: ExoPlayerImplInternal) :
    Renderer.WakeupListener {
    override fun onWakeup() {
        this.playerInternal.handler.sendEmptyMessage(2)
    }
}
