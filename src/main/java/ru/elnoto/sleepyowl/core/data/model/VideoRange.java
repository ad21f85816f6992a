package ru.elnoto.sleepyowl.core.data.model;

/** HDR signaling for a stream. **/
public enum VideoRange {
    /**
     * Reordering these constants changes their ordinal() and values() order.
     */
    SDR,
    HDR10,
    HDR10Plus,
    HLG,
    DolbyVision,
    Other;

    VideoRange() {
    }

}
