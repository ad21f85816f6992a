/*
 * The two framed codecs; FramingTrackOutput switches on their ordinals, so declaration order
 * matters.
 */
package ru.elnoto.sleepyowl.playback.exo;

public enum AviAudioFramingExtractor$FramingTrackOutput$Codec {
    AC3,
    DTS;
}
