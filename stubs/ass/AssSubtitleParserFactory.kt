// Stand-in for io.github.peerless2012's ASS library (not served here): SSA/ASS and every other text
// format go to Media3's own parsers, which turn ASS events into plain cues.
package io.github.peerless2012.ass.media.parser

import androidx.media3.common.Format
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import io.github.peerless2012.ass.media.AssHandler

class AssSubtitleParserFactory(val handler: AssHandler) : SubtitleParser.Factory {
    private val base = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean = base.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int = base.getCueReplacementBehavior(format)

    override fun create(format: Format): SubtitleParser = base.create(format)
}
