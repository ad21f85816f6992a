/*
 * Value describing one decoder: its name, MIME type, hardware flag, maximum width and height, and
 * supported profiles, with equality, hashing and text output over all six fields.
 */
package ru.elnoto.sleepyowl.playback.api;

import java.util.Set;

/** One installed decoder with its reported limits and profiles. */
public final class DecoderInfo {
    public final String name;
    public final String mime;
    public final boolean hardware;
    public final int maxWidth;
    public final int maxHeight;
    public final Set profiles;

    public DecoderInfo(String name, String mime, boolean hardware, int maxWidth, int maxHeight, Set profiles) {
        this.name = name;
        this.mime = mime;
        this.hardware = hardware;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.profiles = profiles;
    }


    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DecoderInfo) {
                DecoderInfo decoderInfo = (DecoderInfo) obj;
                // Fields are compared in declaration order; name, mime and profiles must be
                // non-null, and profiles compare as sets, so element order in them does not
                // matter.
                if (this.name.equals(decoderInfo.name) && this.mime.equals(decoderInfo.mime) && this.hardware == decoderInfo.hardware && this.maxWidth == decoderInfo.maxWidth && this.maxHeight == decoderInfo.maxHeight && this.profiles.equals(decoderInfo.profiles)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public int hashCode() {
        // The hash folds the fields with a multiplier of 31, adding the int sizes directly. For
        // example, hardware true contributes 1231 and false contributes 1237 before the width
        // step.
        int m = ((this.name.hashCode() * 31 + this.mime.hashCode()) * 31 + Boolean.hashCode(this.hardware)) * 31;
        int m1 = (this.maxWidth + m) * 31;
        int m2 = (this.maxHeight + m1) * 31;
        return this.profiles.hashCode() + m2;
    }


    public String toString() {
        StringBuilder m = new StringBuilder("DecoderInfo(name=").append(this.name).append(", mime=").append(this.mime).append(", hardware=");
        m.append(this.hardware);
        m.append(", maxWidth=");
        m.append(this.maxWidth);
        m.append(", maxHeight=");
        m.append(this.maxHeight);
        m.append(", profiles=");
        m.append(this.profiles);
        m.append(")");
        return m.toString();
    }
}
