// Stand-in for the ASS/SSA subtitle library io.github.peerless2012 (libass through OpenGL), which no
// registry here serves: only the classes and members the app calls. It keeps the player it is bound to;
// the subtitles themselves are parsed by Media3's own SSA parser (see AssSubtitleParserFactory).
package io.github.peerless2012.ass.media

import androidx.media3.common.Player
import io.github.peerless2012.ass.media.type.AssRenderType

class AssHandlerConfig(val glyphCacheSize: Int, val bitmapCacheSize: Int)

class AssHandler(val renderType: AssRenderType, val config: AssHandlerConfig) {
    private var player: Player? = null

    fun init(player: Player) {
        this.player = player
    }
}
