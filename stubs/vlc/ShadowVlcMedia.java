/*
 * Stand-in for the native side of libVLC's Media (part of the libVLC native engine stand-in, see
 * ShadowVlcMediaPlayer): keeps the MRL, the ":option"s and the slaves (external subtitles added
 * with addSlave), and answers tracks, duration, state and statistics from the stand-in player
 * that plays it (null statistics until it has been played, as libVLC gives none without an input).
 */
package stubs.vlc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowVlcMedia extends ShadowVLCObject {
    private volatile String mrl;
    private final List<String> options = Collections.synchronizedList(new ArrayList<>());
    private final List<IMedia.Slave> slaves = Collections.synchronizedList(new ArrayList<>());
    /** The stand-in player playing this media, which owns its input and statistics. */
    private volatile ShadowVlcMediaPlayer player;

    @Implementation
    protected void nativeNewFromLocation(ILibVLC libVLC, String location) {
        this.mrl = location;
    }

    @Implementation
    protected void nativeAddOption(String option) {
        options.add(option);
    }

    @Implementation
    protected void nativeAddSlave(int type, int priority, String uri) {
        slaves.add(new IMedia.Slave(type, priority, uri));
    }

    @Implementation
    protected void nativeClearSlaves() {
        slaves.clear();
    }

    @Implementation
    protected IMedia.Slave[] nativeGetSlaves() {
        synchronized (slaves) {
            return slaves.isEmpty() ? null : slaves.toArray(new IMedia.Slave[0]);
        }
    }

    @Implementation
    protected String nativeGetMrl() {
        return mrl;
    }

    @Implementation
    protected IMedia.Stats nativeGetStats() {
        ShadowVlcMediaPlayer p = player;
        return p == null ? null : p.stats();
    }

    @Implementation
    protected IMedia.Track[] nativeGetTracks() {
        ShadowVlcMediaPlayer p = player;
        return p == null ? null : p.mediaTracks();
    }

    @Implementation
    protected long nativeGetDuration() {
        ShadowVlcMediaPlayer p = player;
        return p == null ? -1 : p.lengthOf();
    }

    @Implementation
    protected int nativeGetState() {
        ShadowVlcMediaPlayer p = player;
        return p == null ? IMedia.State.NothingSpecial : p.stateOf();
    }

    @Implementation
    protected void nativeRelease() {
        player = null;
    }

    public String mrl() {
        return mrl;
    }

    public List<String> options() {
        synchronized (options) {
            return new ArrayList<>(options);
        }
    }

    public List<IMedia.Slave> slaves() {
        synchronized (slaves) {
            return new ArrayList<>(slaves);
        }
    }

    void playedBy(ShadowVlcMediaPlayer player) {
        this.player = player;
    }

    /** Value of the last ":name=value" option, or null. */
    String option(String name) {
        String prefix = ":" + name + "=";
        String value = null;
        for (String option : options()) {
            if (option.startsWith(prefix)) value = option.substring(prefix.length());
        }
        return value;
    }

    /** ":start-time=" in seconds (a fraction allowed), as ms; 0 when unset. */
    long startTimeMs() {
        String value = option("start-time");
        try {
            return value == null ? 0 : Math.round(Double.parseDouble(value) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
