/*
 * Sits between a wrapped extractor and the real ExtractorOutput. endTracks and seekMap pass
 * straight through. track lets one track type through with a wrapper instead, and records that
 * wrapper in the owning AviAudioFramingExtractor's framers list so seek can reset it. classId 0
 * wraps audio tracks in FramingTrackOutput; classId 1 wraps video tracks in
 * Mpeg2TimestampFixExtractor$FixingTrackOutput.
 */
package ru.elnoto.sleepyowl.playback.exo;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

public final class AviAudioFramingExtractor$init$1 implements ExtractorOutput {

    public final byte classId;

    public final ExtractorOutput output;

    /**
     * Owner whose framers list receives each wrapper created in track; it is cast to
     * AviAudioFramingExtractor there.
     */
    public final Extractor extractor;

    public AviAudioFramingExtractor$init$1(ExtractorOutput extractorOutput, Extractor extractor, byte classId) {
        this.classId = classId;
        output = extractorOutput;
        this.extractor = extractor;
    }

    public final void endTracks() {
        switch (classId) {
            case 0:
                output.endTracks();
                break;
            default:
                output.endTracks();
                break;
        }
    }

    public final void seekMap(SeekMap seekMap) {
        switch (classId) {
            case 0:
                seekMap.getClass();
                output.seekMap(seekMap);
                break;
            default:
                seekMap.getClass();
                output.seekMap(seekMap);
                break;
        }
    }

    public final TrackOutput track(int id, int type) {
        switch (classId) {
            case 0:
                TrackOutput trackOutputTrack = output.track(id, type);
                trackOutputTrack.getClass();
                // Type 1 is media3's audio track type; every other track gets the real output
                // unchanged.
                if (type != 1) {
                    return trackOutputTrack;
                }
                AviAudioFramingExtractor$FramingTrackOutput framer = new AviAudioFramingExtractor$FramingTrackOutput(trackOutputTrack);
                ((AviAudioFramingExtractor) extractor).framers.add(framer);
                return framer;
            default:
                TrackOutput trackOutputTrack2 = output.track(id, type);
                trackOutputTrack2.getClass();
                // Type 2 is media3's video track type; every other track is returned unwrapped.
                if (type != 2) {
                    return trackOutputTrack2;
                }
                Mpeg2TimestampFixExtractor$FixingTrackOutput fixer = new Mpeg2TimestampFixExtractor$FixingTrackOutput(trackOutputTrack2);
                ((AviAudioFramingExtractor) extractor).framers.add(fixer);
                return fixer;
        }
    }
}
