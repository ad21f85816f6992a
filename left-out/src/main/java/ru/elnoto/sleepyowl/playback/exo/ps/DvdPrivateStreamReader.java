/*
 * Splits a DVD private stream payload into AC-3 tracks, with one Ac3Reader per substream id. The
 * first payload consumed fixes the mode: an AC-3 sync word at its start means plain AC-3 goes to a
 * single reader. Otherwise the first byte is a substream id, and a 4-byte header is skipped.
 * Readers are created lazily in consume once createTracks has supplied an output. The time from
 * packetStarted goes to the reader consume picks, and packetFinished ends only that reader.
 */
package ru.elnoto.sleepyowl.playback.exo.ps;

import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ts.Ac3Reader;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

/** Parses a continuous UNALIGNED! DVD private stream */
public final class DvdPrivateStreamReader implements ElementaryStreamReader {
    public final SparseArray<Ac3Reader> readers = new SparseArray<>();
    public ExtractorOutput output;
    /**
     * 0 means not yet detected, 1 means DVD substreams and 2 means plain AC-3; seek does not reset
     * it.
     */
    public int mode = 0;
    public long pesTimeUs = C.TIME_UNSET;
    public Ac3Reader current;
    public boolean tracksEnded;
    @Override
    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        output = extractorOutput;
    }

    @Override
    public void seek() {
        for (int i = 0; i < readers.size(); i++) {
            readers.valueAt(i).seek();
        }
        current = null;
    }

    @Override
    public void packetStarted(int pesPayloadSize, long timeUs) {
        pesTimeUs = timeUs;
    }

    @Override
    public void consume(ParsableByteArray data) {
        current = null;

        // Payloads shorter than 4 bytes are dropped, because the substream header alone takes 4
        // bytes; current is already null, so packetFinished does nothing.
        if (data.bytesLeft() < 4) return;

        byte[] dataArray = data.data;
        int dataPos = data.position;

        // Detect once: an AC-3 sync word means plain AC-3, otherwise DVD substreams
        if (mode == 0)
            mode = ((dataArray[dataPos] & 0xFF) == 0x0B && (dataArray[dataPos+1] & 0xFF) == 0x77) ? 2 : 1;

        int id;

        if (mode == 2) {
            //this is regular ac3. we'll just add a single id
            id = -1;
        } else {
            id = dataArray[dataPos] & 0xFF;
            // Ids outside 0x80–0x87 are ignored.
            if (id < 0x80 || id > 0x87) {
                // not an ac3 stream
                return;
            }
        }

        Ac3Reader payloadReader = readers.get(id);
        // Before createTracks has run, output is null, so no reader is made and the payload is
        // dropped.
        if (payloadReader == null && !tracksEnded && output != null) {
            payloadReader = new Ac3Reader("video/mp2p");

            // For example, substream id 0x81 gets track id 0x181, while plain AC-3 uses 0xBD.
            int trackId = id == -1 ? 0xBD : 0x100 + id;
            payloadReader.createTracks(output, new TsPayloadReader.TrackIdGenerator(trackId, 512));
            readers.put(id, payloadReader);
        }

        if (payloadReader != null) {

            if (mode == 1) {
                // skip the 4-byte substream header
                data.skipBytes(4);
            }
            current = payloadReader;
            current.timeUs = pesTimeUs;
            current.consume(data);

        }
    }

    @Override
    public void packetFinished() {
        if (current != null) {
            current.packetFinished();
        }
        current = null;
    }

    @Override
    public void endOfInputReached() {
        for (int i = 0; i < readers.size(); i++) {
            readers.valueAt(i).endOfInputReached();
        }
    }
}
