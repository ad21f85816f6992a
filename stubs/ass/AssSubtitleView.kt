// Stand-in for io.github.peerless2012's ASS library (not served here): the overlay view libass would
// draw into; here an empty, transparent layer over the video.
package io.github.peerless2012.ass.media.widget

import android.content.Context
import android.view.View
import io.github.peerless2012.ass.media.AssHandler

class AssSubtitleView(context: Context, val handler: AssHandler) : View(context)
