/*
 * Stand-in for the native side of libVLC's MediaPlayer: the libVLC engine itself, which
 * libvlc-all 3.6.0 ships only as Android .so files with no build for this host.
 *
 * It plays a Media from its MRL for real: HttpInput reads the stream over HTTP (in the app that is
 * the LoopbackProxy's 127.0.0.1 address, so the proxy and its RecentBytesCache run), StreamFormat
 * reads the stream's header (Matroska, a PCM WAV, or YUV4MPEG2 video) for its tracks and length, and time
 * moves with Robolectric's clock, on the main looper, only as far as the bytes received allow.
 * Seeks move inside what was read or reopen the stream with a Range request; ":start-time=" is a
 * seek once the header is read. Slaves (external subtitles) are fetched and become SPU tracks after the
 * stream's own (embedded text tracks, whose cues the demuxer reads as the bytes come in).
 * Events reach the app's MediaPlayer.EventListener through the Java API as libVLC sends them:
 * Opening, ESAdded/ESSelected, LengthChanged, Playing, Buffering (cache fill), TimeChanged and
 * PositionChanged, Vout (video only, once the view's surfaces exist), Paused, Stopped, EndReached,
 * and EncounteredError when the stream can't be opened, read or demuxed (with libVLC's error
 * dialog first, when the app has set dialog callbacks). What libVLC would show on the TV is read
 * from current(), the player made last: the MRL it plays, the subtitle text, the audio output.
 *
 * Shadowed: the native members that VlcEngine's calls reach. The six shadows of this folder go
 * together (ShadowVLCObject, ShadowLibVLC, ShadowVlcMedia, ShadowVlcMediaPlayer, ShadowVlcDialog,
 * ShadowVlcSurfaceHelper): list them in robolectric.properties ("shadows=stubs.vlc.ShadowVLCObject,…")
 * or in @Config(shadows = …); Robolectric then instruments the libVLC classes they shadow.
 */
package stubs.vlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowVlcMediaPlayer extends ShadowVLCObject {
    /** How often the playing clock is looked at, in ms of Robolectric's clock. */
    static final long TICK_MS = 100;
    private static final String TAG = "VLC";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = () -> {
        tick();
        flush();
    };
    private final List<Event> queued = new ArrayList<>();

    private ILibVLC libVLC;
    private AWindow window;
    private Media media;
    private ShadowVlcMedia mediaShadow;

    private int state = IMedia.State.NothingSpecial;
    private HttpInput input;
    private StreamFormat format;
    private long timeMs;
    private long lengthMs = -1;
    /** A seek asked for before the header was read (":start-time=" or setTime while opening). */
    private long pendingSeekMs = -1;
    private boolean pausePending;
    private boolean buffering;
    private int lastBufferingPercent = -1;
    private long lastTickAt;
    private boolean released;

    private final List<Es> streams = new ArrayList<>();
    private int nextEsId;
    private int audioId = -1;
    private int videoId = -1;
    private int spuId = -1;
    private final List<SubtitleFile> loadedSlaves = new ArrayList<>();
    private int slavesAdded;
    private Thread slaveLoader;

    private int voutCount;
    private long demuxReadBytes;
    private long decodedAudio;
    private long decodedVideo;
    private long displayedPictures;

    private String audioOutput = "android_audiotrack";
    private String audioOutputDevice;
    private float scale;
    private String aspectRatio;

    /** The players made and not yet released, newest last: what the TV's screen shows is the last one's. */
    private static final List<WeakReference<ShadowVlcMediaPlayer>> live = new ArrayList<>();

    /** The player made last and not yet released, or null. */
    public static ShadowVlcMediaPlayer current() {
        synchronized (live) {
            live.removeIf(p -> p.get() == null);
            return live.isEmpty() ? null : live.get(live.size() - 1).get();
        }
    }

    @Implementation
    protected void nativeNewFromLibVlc(ILibVLC libVLC, AWindow window) {
        this.libVLC = libVLC;
        this.window = window;
        synchronized (live) {
            live.add(new WeakReference<>(this));
        }
    }

    @Implementation
    protected void nativeSetMedia(IMedia media) {
        doSetMedia(media);
        flush();
    }

    private synchronized void doSetMedia(IMedia media) {
        closeInput();
        if (mediaShadow != null) mediaShadow.playedBy(null);
        this.media = (Media) media;
        this.mediaShadow = media == null ? null : Shadow.extract(media);
        state = IMedia.State.NothingSpecial;
        timeMs = 0;
        lengthMs = -1;
        event(MediaPlayer.Event.MediaChanged, 0, 0, 0);
    }

    @Implementation
    protected void nativePlay() {
        doPlay();
        flush();
    }

    private synchronized void doPlay() {
        if (released || media == null) return;
        switch (state) {
            case IMedia.State.Paused:
                state = IMedia.State.Playing;
                lastTickAt = SystemClock.uptimeMillis();
                event(MediaPlayer.Event.Playing, 0, 0, 0);
                schedule();
                return;
            case IMedia.State.Opening:
                pausePending = false;
                return;
            case IMedia.State.Playing:
                return;
            default:
                open();
        }
    }

    @Implementation
    protected void pause() {
        doPause();
        flush();
    }

    private synchronized void doPause() {
        if (state == IMedia.State.Opening) {
            // libVLC queues the pause until the input plays.
            pausePending = true;
        } else if (state == IMedia.State.Playing) {
            state = IMedia.State.Paused;
            event(MediaPlayer.Event.Paused, 0, 0, 0);
        }
    }

    @Implementation
    protected void nativeStop() {
        doStop();
        flush();
    }

    private synchronized void doStop() {
        if (state == IMedia.State.NothingSpecial || state == IMedia.State.Stopped) return;
        closeInput();
        state = IMedia.State.Stopped;
        timeMs = 0;
        voutCount = 0;
        event(MediaPlayer.Event.Stopped, 0, 0, 0);
    }

    @Implementation
    protected void nativeRelease() {
        synchronized (this) {
            released = true;
            closeInput();
            if (mediaShadow != null) mediaShadow.playedBy(null);
        }
        synchronized (live) {
            live.removeIf(p -> p.get() == null || p.get() == this);
        }
    }

    @Implementation
    protected synchronized boolean isPlaying() {
        return state == IMedia.State.Playing;
    }

    @Implementation
    protected synchronized boolean isSeekable() {
        return input != null && format != null && input.seekable();
    }

    @Implementation
    protected synchronized int getPlayerState() {
        return state;
    }

    @Implementation
    protected synchronized long getTime() {
        return state == IMedia.State.NothingSpecial || state == IMedia.State.Stopped ? -1 : timeMs;
    }

    @Implementation
    protected synchronized long getLength() {
        return lengthMs;
    }

    @Implementation
    protected synchronized float getPosition() {
        return lengthMs > 0 ? (float) timeMs / lengthMs : -1f;
    }

    @Implementation
    protected long nativeSetTime(long time, boolean fast) {
        long result = doSetTime(time);
        flush();
        return result;
    }

    private synchronized long doSetTime(long time) {
        if (released || input == null) return -1;
        if (format == null) {
            // Still opening: the seek is made once the header is read.
            pendingSeekMs = Math.max(0, time);
            return 0;
        }
        if (state != IMedia.State.Playing && state != IMedia.State.Paused) return -1;
        if (!input.seekable()) return -1;
        seek(time);
        return 0;
    }

    @Implementation
    protected synchronized boolean nativeSetAudioOutput(String aout) {
        audioOutput = aout;
        return true;
    }

    @Implementation
    protected synchronized boolean nativeSetAudioOutputDevice(String id) {
        audioOutputDevice = id;
        return true;
    }

    @Implementation
    protected synchronized float nativeGetScale() {
        return scale;
    }

    @Implementation
    protected synchronized void nativeSetScale(float factor) {
        scale = factor;
    }

    @Implementation
    protected synchronized String nativeGetAspectRatio() {
        return aspectRatio;
    }

    @Implementation
    protected synchronized void nativeSetAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    @Implementation
    protected synchronized int nativeGetAudioTracksCount() {
        return countOf(IMedia.Track.Type.Audio);
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetAudioTracks() {
        return descriptionsOf(IMedia.Track.Type.Audio);
    }

    @Implementation
    protected synchronized int nativeGetAudioTrack() {
        return audioId;
    }

    @Implementation
    protected boolean nativeSetAudioTrack(int index) {
        boolean selected;
        synchronized (this) {
            selected = select(IMedia.Track.Type.Audio, index);
            if (selected) audioId = index;
        }
        flush();
        return selected;
    }

    @Implementation
    protected synchronized int nativeGetVideoTracksCount() {
        return countOf(IMedia.Track.Type.Video);
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetVideoTracks() {
        return descriptionsOf(IMedia.Track.Type.Video);
    }

    @Implementation
    protected synchronized int nativeGetVideoTrack() {
        return videoId;
    }

    @Implementation
    protected boolean nativeSetVideoTrack(int index) {
        boolean selected;
        synchronized (this) {
            selected = select(IMedia.Track.Type.Video, index);
            if (selected) {
                videoId = index;
                if (index < 0 && voutCount > 0) {
                    voutCount = 0;
                    event(MediaPlayer.Event.Vout, 0, 0, 0);
                }
            }
        }
        flush();
        return selected;
    }

    @Implementation
    protected synchronized int nativeGetSpuTracksCount() {
        return countOf(IMedia.Track.Type.Text);
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetSpuTracks() {
        return descriptionsOf(IMedia.Track.Type.Text);
    }

    @Implementation
    protected synchronized int nativeGetSpuTrack() {
        return spuId;
    }

    @Implementation
    protected boolean nativeSetSpuTrack(int index) {
        boolean selected;
        synchronized (this) {
            selected = select(IMedia.Track.Type.Text, index);
            if (selected) spuId = index;
        }
        flush();
        return selected;
    }

    /** The subtitle text on screen now (selected SPU track at the playing time), or null. */
    public synchronized String getSubtitleText() {
        Es es = find(IMedia.Track.Type.Text, spuId);
        return es == null ? null : es.subtitles.textAt(timeMs);
    }

    /** The MRL of the media playing, or null. */
    public synchronized String getMrl() {
        return mediaShadow == null ? null : mediaShadow.mrl();
    }

    /** What the app chose with setAudioOutputDevice ("stereo", "encoded:…"), or null. */
    public synchronized String getAudioOutputDevice() {
        return audioOutputDevice;
    }


    // --- the engine ---

    private void open() {
        closeInput();
        ShadowLibVLC lib = Shadow.extract(libVLC);
        mediaShadow.playedBy(this);
        state = IMedia.State.Opening;
        format = null;
        timeMs = 0;
        lengthMs = -1;
        streams.clear();
        nextEsId = 0;
        audioId = videoId = spuId = -1;
        loadedSlaves.clear();
        slavesAdded = 0;
        voutCount = 0;
        demuxReadBytes = decodedAudio = decodedVideo = displayedPictures = 0;
        buffering = true;
        lastBufferingPercent = -1;
        long start = mediaShadow.startTimeMs();
        pendingSeekMs = start > 0 ? start : -1;
        input = new HttpInput(mediaShadow.mrl(), lib.httpUserAgent());
        input.open(0);
        loadSlaves(mediaShadow.slaves(), lib.httpUserAgent());
        event(MediaPlayer.Event.Opening, 0, 0, 0);
        lastTickAt = SystemClock.uptimeMillis();
        schedule();
    }

    private synchronized void tick() {
        if (released || input == null) return;
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastTickAt;
        lastTickAt = now;
        if (state == IMedia.State.Error || state == IMedia.State.Ended || state == IMedia.State.Stopped) return;
        if (input.failure() != null) {
            fail("read error: " + input.failure().getMessage());
            return;
        }
        if (format == null) {
            try {
                format = input.probe();
            } catch (StreamFormat.UnsupportedFormat e) {
                fail("no demux module for \"" + e.getMessage() + "\"");
                return;
            }
            if (format == null) {
                schedule();
                return;
            }
            opened();
            elapsed = 0;
        }
        addLoadedSlaves();
        if (state == IMedia.State.Paused) {
            // Nothing moves while paused; play() starts the clock again.
            return;
        }
        long end = format.dataOffset + format.dataLength;
        long playByte = format.byteAt(timeMs);
        long have = input.available(playByte);
        if (buffering) {
            long need = Math.min(cacheBytes(), end - playByte);
            int percent = need <= 0 || input.eof() ? 100 : (int) Math.min(100, have * 100 / need);
            if (percent != lastBufferingPercent) {
                lastBufferingPercent = percent;
                event(MediaPlayer.Event.Buffering, 0, 0, percent);
            }
            if (percent < 100) {
                schedule();
                return;
            }
            buffering = false;
            elapsed = 0;
        }
        long wanted = Math.min(timeMs + elapsed, lengthMs);
        long reachable = input.eof() ? lengthMs : format.timeAt(playByte + have);
        long next = Math.min(wanted, Math.max(timeMs, reachable));
        if (next < wanted) {
            // The cache ran dry: libVLC buffers again before the clock goes on.
            buffering = true;
            lastBufferingPercent = -1;
        }
        if (next != timeMs) {
            long toByte = format.byteAt(next);
            long units = format.unitsBetween(playByte, toByte);
            if (format.esType == StreamFormat.ES_AUDIO) decodedAudio += units;
            else {
                decodedVideo += units;
                if (voutCount > 0) displayedPictures += units;
            }
            demuxReadBytes += toByte - playByte;
            input.moveTo(toByte);
            timeMs = next;
            timeEvents();
        }
        if (videoId >= 0 && voutCount == 0 && surfacesReady()) {
            voutCount = 1;
            event(MediaPlayer.Event.Vout, 1, 0, 0);
        }
        if (timeMs >= lengthMs && (input.eof() || format.byteAt(timeMs) >= end)) {
            state = IMedia.State.Ended;
            closeInput();
            event(MediaPlayer.Event.EndReached, 0, 0, 0);
            return;
        }
        schedule();
    }

    /**
     * The header is read: the stream's tracks (libVLC selects an audio track, the default one or
     * the first, the first video track, and a text track flagged default or forced), its length,
     * and the input plays.
     */
    private void opened() {
        lengthMs = format.lengthMs();
        Map<Integer, SubtitleFile> embedded = new HashMap<>();
        int[] numbers = new int[3];
        for (StreamFormat.Track track : format.tracks) {
            SubtitleFile cues = track.type == StreamFormat.ES_TEXT ? SubtitleFile.embedded(track.codec) : null;
            if (cues != null) embedded.put(track.number, cues);
            Es es = new Es(nextEsId++, track.type, trackName(track, ++numbers[track.type]), track, cues);
            streams.add(es);
            event(MediaPlayer.Event.ESAdded, es.type, es.id, 0);
        }
        for (Es es : streams) {
            if (es.type == IMedia.Track.Type.Audio && audioId < 0 && es.track.isDefault) audioId = es.id;
        }
        for (Es es : streams) {
            if (es.type == IMedia.Track.Type.Audio && audioId < 0) audioId = es.id;
            if (es.type == IMedia.Track.Type.Video && videoId < 0) videoId = es.id;
            if (es.type == IMedia.Track.Type.Text && spuId < 0 && (es.track.isDefault || es.track.forced)) spuId = es.id;
        }
        for (Es es : streams) {
            if (es.id == audioId || es.id == videoId || es.id == spuId) event(MediaPlayer.Event.ESSelected, es.type, es.id, 0);
        }
        input.setBlockReader(format.blockReader((number, startMs, endMs, text) -> {
            SubtitleFile cues = embedded.get(number);
            if (cues != null) cues.add(startMs, endMs, text);
        }));
        event(MediaPlayer.Event.LengthChanged, lengthMs, 0, 0);
        event(MediaPlayer.Event.SeekableChanged, input.seekable() ? 1 : 0, 0, 0);
        event(MediaPlayer.Event.PausableChanged, 1, 0, 0);
        // Twice the cache of read-ahead, as libVLC's stream cache keeps.
        input.setReadAhead(2 * cacheBytes());
        state = IMedia.State.Playing;
        event(MediaPlayer.Event.Playing, 0, 0, 0);
        if (pendingSeekMs >= 0 && input.seekable()) seek(pendingSeekMs);
        pendingSeekMs = -1;
        if (pausePending) {
            pausePending = false;
            state = IMedia.State.Paused;
            event(MediaPlayer.Event.Paused, 0, 0, 0);
        }
    }

    private void seek(long time) {
        long target = Math.max(0, Math.min(time, lengthMs));
        long offset = format.byteAt(target);
        // Outside what was read, the input reopens where the demuxer can take up (a cluster).
        if (input.holds(offset)) input.moveTo(offset); else input.open(format.seekByteAt(target));
        timeMs = target;
        buffering = true;
        lastBufferingPercent = -1;
        lastTickAt = SystemClock.uptimeMillis();
        timeEvents();
        schedule();
    }

    private void timeEvents() {
        event(MediaPlayer.Event.TimeChanged, timeMs, 0, 0);
        event(MediaPlayer.Event.PositionChanged, 0, 0, lengthMs > 0 ? (float) timeMs / lengthMs : 0f);
    }

    /** The input can't go on: libVLC's error dialog for an input that never opened, then the error. */
    private void fail(String reason) {
        boolean opening = format == null;
        state = IMedia.State.Error;
        String mrl = mediaShadow.mrl();
        closeInput();
        if (opening) {
            ShadowVlcDialog.displayError(libVLC, "Your input can't be opened",
                    "VLC is unable to open the MRL '" + mrl + "'. Check the log for details.");
        }
        Log.e(TAG, mrl + ": " + reason);
        event(MediaPlayer.Event.EncounteredError, 0, 0, 0);
    }

    private void closeInput() {
        handler.removeCallbacks(tick);
        if (input != null) input.close();
        if (slaveLoader != null) slaveLoader.interrupt();
        slaveLoader = null;
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /** Bytes of the network cache: ":network-caching=" of the media, else LibVLC's option. */
    private long cacheBytes() {
        long ms;
        String option = mediaShadow.option("network-caching");
        try {
            ms = option != null ? Long.parseLong(option) : ((ShadowLibVLC) Shadow.extract(libVLC)).networkCachingMs();
        } catch (NumberFormatException e) {
            ms = 1000;
        }
        long bytes = format.byteAt(ms) - format.dataOffset;
        return Math.max(bytes, format.unitBytes);
    }

    private void loadSlaves(List<IMedia.Slave> slaves, String userAgent) {
        if (slaves.isEmpty()) return;
        List<SubtitleFile> target = loadedSlaves;
        Thread loader = new Thread(() -> {
            for (IMedia.Slave slave : slaves) {
                if (Thread.currentThread().isInterrupted()) return;
                if (slave.type != IMedia.Slave.Type.Subtitle) continue;
                SubtitleFile file = SubtitleFile.load(slave.uri, userAgent);
                synchronized (this) {
                    if (slaveLoader != Thread.currentThread()) return;
                    if (file != null) target.add(file);
                    else Log.w(TAG, "subtitle slave not opened: " + slave.uri);
                }
            }
        }, "vlc-stand-in-slaves");
        loader.setDaemon(true);
        slaveLoader = loader;
        loader.start();
    }

    /** Slaves that were read become SPU tracks, after the stream's own, in the order added. */
    private void addLoadedSlaves() {
        while (slavesAdded < loadedSlaves.size()) {
            SubtitleFile file = loadedSlaves.get(slavesAdded++);
            int number = 1;
            for (Es other : streams) {
                if (other.type == IMedia.Track.Type.Text) number++;
            }
            Es es = new Es(nextEsId++, IMedia.Track.Type.Text, "Track " + number, null, file);
            streams.add(es);
            event(MediaPlayer.Event.ESAdded, es.type, es.id, 0);
        }
    }

    private boolean surfacesReady() {
        if (window == null || !window.areViewsAttached()) return false;
        return !(Boolean) ReflectionHelpers.callInstanceMethod(window, "areSurfacesWaiting");
    }

    private boolean select(int type, int id) {
        if (id != -1 && find(type, id) == null) return false;
        if (id != -1) event(MediaPlayer.Event.ESSelected, type, id, 0);
        return true;
    }

    private Es find(int type, int id) {
        for (Es es : streams) {
            if (es.type == type && es.id == id) return es;
        }
        return null;
    }

    /** libVLC counts the "Disable" choice with the tracks, once there is a track. */
    private int countOf(int type) {
        int count = 0;
        for (Es es : streams) {
            if (es.type == type) count++;
        }
        return count == 0 ? 0 : count + 1;
    }

    private MediaPlayer.TrackDescription[] descriptionsOf(int type) {
        List<MediaPlayer.TrackDescription> out = new ArrayList<>();
        for (Es es : streams) {
            if (es.type != type) continue;
            if (out.isEmpty()) out.add(description(-1, "Disable"));
            out.add(description(es.id, es.name));
        }
        return out.isEmpty() ? null : out.toArray(new MediaPlayer.TrackDescription[0]);
    }

    private static MediaPlayer.TrackDescription description(int id, String name) {
        return ReflectionHelpers.callStaticMethod(MediaPlayer.class, "createTrackDescriptionFromNative",
                ClassParameter.from(int.class, id), ClassParameter.from(String.class, name));
    }

    synchronized IMedia.Stats stats() {
        if (input == null) return null;
        long read = input.readBytes();
        float seconds = Math.max(timeMs, 1) / 1000f;
        // readBytes, inputBitrate, demuxReadBytes, demuxBitrate, demuxCorrupted, demuxDiscontinuity,
        // decodedVideo, decodedAudio, displayedPictures, lostPictures, playedAbuffers, lostAbuffers,
        // sentPackets, sentBytes, sendBitrate (libVLC's counters are 32-bit).
        return new IMedia.Stats((int) read, read / seconds / 1000f, (int) demuxReadBytes,
                demuxReadBytes / seconds / 1000f, 0, Math.max(0, input.opens() - 1),
                (int) decodedVideo, (int) decodedAudio, (int) displayedPictures, 0,
                (int) decodedAudio, 0, 0, 0, 0f);
    }

    synchronized IMedia.Track[] mediaTracks() {
        if (streams.isEmpty()) return null;
        IMedia.Track[] tracks = new IMedia.Track[streams.size()];
        for (int i = 0; i < tracks.length; i++) {
            Es es = streams.get(i);
            StreamFormat.Track t = es.track;
            if (es.type == IMedia.Track.Type.Audio) {
                tracks[i] = new IMedia.AudioTrack(t.codec, t.codec, 0, es.id, -1, -1,
                        t.sampleRate * t.channels * t.bits, es.language, es.name,
                        t.channels, t.sampleRate);
            } else if (es.type == IMedia.Track.Type.Video) {
                tracks[i] = new IMedia.VideoTrack(t.codec, t.codec, 0, es.id, -1, -1, 0, es.language, es.name,
                        t.height, t.width, 1, 1, (int) t.fpsNum, (int) t.fpsDen, 0, 0);
            } else {
                tracks[i] = new IMedia.SubtitleTrack(es.subtitles.codec, es.subtitles.codec, 0, es.id, -1, -1, 0,
                        es.language, es.name, "UTF-8");
            }
        }
        return tracks;
    }

    synchronized long lengthOf() {
        return lengthMs;
    }

    synchronized int stateOf() {
        return state;
    }

    /** libVLC's name of a track: its title, else "Track n", and its language ("Organ score - [English]"). */
    private static String trackName(StreamFormat.Track track, int n) {
        String name = track.title != null ? track.title : "Track " + n;
        String language = MatroskaFormat.languageName(track.language);
        return language == null ? name : name + " - [" + language + "]";
    }

    /** Queues an event; the caller holds this shadow's lock, which events must not be sent under. */
    private void event(int type, long arg1, long arg2, float argf1) {
        queued.add(new Event(type, arg1, arg2, argf1));
    }

    /**
     * Sends the queued events. The Java API takes the MediaPlayer's monitor for each event, and its
     * own synchronized methods call in here holding it, so events go out after this lock is left.
     */
    private void flush() {
        List<Event> batch;
        synchronized (this) {
            if (queued.isEmpty()) return;
            batch = new ArrayList<>(queued);
            queued.clear();
        }
        for (Event e : batch) dispatch(e.type, e.arg1, e.arg2, e.argf1, null);
    }

    private static final class Event {
        final int type;
        final long arg1;
        final long arg2;
        final float argf1;

        Event(int type, long arg1, long arg2, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.argf1 = argf1;
        }
    }

    /** An elementary stream of the playing input. */
    private static final class Es {
        final int id;
        final int type;
        final String name;
        final String language;
        /** The container's track, or null for a slave. */
        final StreamFormat.Track track;
        final SubtitleFile subtitles;

        Es(int id, int type, String name, StreamFormat.Track track, SubtitleFile subtitles) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.track = track;
            this.language = track == null ? null : track.language;
            this.subtitles = subtitles;
        }
    }
}
