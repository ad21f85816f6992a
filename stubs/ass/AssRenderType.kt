// Stand-in for io.github.peerless2012's ASS library (not served here): how it would draw the subtitles.
package io.github.peerless2012.ass.media.type

enum class AssRenderType { OVERLAY_OPEN_GL }
