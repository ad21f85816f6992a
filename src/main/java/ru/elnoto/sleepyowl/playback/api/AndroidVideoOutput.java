/*
 * Lets a player attach its video output into a FrameLayout and later detach it.
 */
package ru.elnoto.sleepyowl.playback.api;

import android.widget.FrameLayout;

public interface AndroidVideoOutput {
    void attachVideo(FrameLayout frameLayout);
    void detachVideo();
}
