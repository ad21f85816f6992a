/*
 * Wraps either media3's AviExtractor (classId 0) or a DvdPsExtractor (classId 1) behind one
 * Extractor, passing sniff and read straight to it. init gives the delegate an output wrapper,
 * which creates per-track wrappers and adds them to framers. seek first resets the buffered state
 * of each wrapper and then seeks the delegate. framers fills only after init has run and the
 * delegate has asked for tracks.
 */
package ru.elnoto.sleepyowl.playback.exo;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.avi.AviExtractor;

import java.util.ArrayList;
import java.util.Iterator;

import ru.elnoto.sleepyowl.playback.exo.ps.DvdPsExtractor;

/**
 * Wraps an extractor and interposes on some of its track outputs: classId 0 wraps an AVI
 * extractor, classId 1 a DVD program-stream extractor.
 */
public final class AviAudioFramingExtractor implements Extractor {

    public final byte classId;

    public final Extractor delegate;

    /**
     * Raw list of the track wrappers created through AviAudioFramingExtractor$init$1; it holds
     * FramingTrackOutput for classId 0 and Mpeg2TimestampFixExtractor$FixingTrackOutput for
     * classId 1, and seek casts by that rule.
     */
    public final ArrayList framers;

    public AviAudioFramingExtractor(AviExtractor aviExtractor) {
        classId = 0;
        delegate = aviExtractor;
        framers = new ArrayList();
    }

    public AviAudioFramingExtractor(DvdPsExtractor dvdPsExtractor) {
        classId = 1;
        delegate = dvdPsExtractor;
        framers = new ArrayList();
    }

    public final Extractor getUnderlyingImplementation() {
        switch (this.classId) {
            case 0:
                return this.delegate;
            default:
                return this.delegate;
        }
    }

    public final void init(ExtractorOutput extractorOutput) {
        switch (this.classId) {
            case 0:
                extractorOutput.getClass();
                ((AviExtractor) this.delegate).init(new AviAudioFramingExtractor$init$1(extractorOutput, this, (byte) 0));
                break;
            default:
                extractorOutput.getClass();
                ((DvdPsExtractor) this.delegate).output = new AviAudioFramingExtractor$init$1(extractorOutput, this, (byte) 1);
                break;
        }
    }

    public final int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws ParserException {
        switch (this.classId) {
            case 0:
                extractorInput.getClass();
                positionHolder.getClass();
                return ((AviExtractor) this.delegate).read(extractorInput, positionHolder);
            default:
                extractorInput.getClass();
                positionHolder.getClass();
                return ((DvdPsExtractor) this.delegate).read(extractorInput, positionHolder);
        }
    }

    public final void seek(long position, long timeUs) {
        switch (this.classId) {
            case 0:
                Iterator it = this.framers.iterator();
                while (it.hasNext()) {
                    AviAudioFramingExtractor$FramingTrackOutput framingTrackOutput = (AviAudioFramingExtractor$FramingTrackOutput) it.next();
                    // Drops bytes from before the seek so they are not joined to later data,
                    // restarts byte offsets at zero, and unsets the anchor so the next sample
                    // re-anchors frame timing.
                    framingTrackOutput.pendingLength = 0;
                    framingTrackOutput.pendingStart = 0L;
                    framingTrackOutput.anchorTimeUs = -9223372036854775807L;
                }
                ((AviExtractor) this.delegate).seek(position, timeUs);
                break;
            default:
                ArrayList arrayList = this.framers;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    Mpeg2TimestampFixExtractor$FixingTrackOutput fixer = (Mpeg2TimestampFixExtractor$FixingTrackOutput) arrayList.get(i);
                    // The same reset for the MPEG-2 fixers: the buffered length goes to zero, and
                    // both timestamps go back to unset (Long.MIN_VALUE + 1).
                    fixer.pendingLength = 0;
                    fixer.previousTimeUs = -9223372036854775807L;
                    fixer.anchorTimeUs = -9223372036854775807L;
                }
                ((DvdPsExtractor) this.delegate).seek(position, timeUs);
                break;
        }
    }

    public final boolean sniff(ExtractorInput extractorInput) {
        switch (this.classId) {
            case 0:
                return ((AviExtractor) this.delegate).sniff(extractorInput);
            default:
                return ((DvdPsExtractor) this.delegate).sniff(extractorInput);
        }
    }

    public final void release() {
        switch (this.classId) {
            case 0:
                // release does nothing in either mode; the delegate is not released here.
                break;
            default:
                break;
        }
    }
}
