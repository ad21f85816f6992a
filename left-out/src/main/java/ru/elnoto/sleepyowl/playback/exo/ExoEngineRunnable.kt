package ru.elnoto.sleepyowl.playback.exo

/**
 * Lambda helper that keeps reference to the enclosing engine.
 */
private class ExoEngineRunnable(
    private val engine: ExoEngine,
    private val classId: Byte
) : Runnable {
    /**
     * Every classId value ends in the same sampleFrameRate call.
     */
    override fun run() {
        when (classId.toInt()) {
            0 -> engine.sampleFrameRate()
            else -> engine.sampleFrameRate()
        }
    }
}
