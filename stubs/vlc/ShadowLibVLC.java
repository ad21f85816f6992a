/*
 * Stand-in for the native side of libVLC's LibVLC instance (part of the libVLC native engine
 * stand-in, see ShadowVlcMediaPlayer): there are no native libraries to load on this host, so
 * loadLibraries loads none, and the instance keeps the options it was made with; the engine reads
 * --network-caching from them, and a test can read the rest (the --freetype-* subtitle style).
 */
package stubs.vlc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class ShadowLibVLC extends ShadowVLCObject {
    /** The engine stood in for: libVLC 3, the line libvlc-all 3.6.0's Java API belongs to. */
    static final String VERSION = "3.0 (SleepyOwl stand-in)";

    private volatile List<String> options = Collections.emptyList();
    private volatile String httpUserAgent;
    private volatile boolean released;

    @Implementation
    protected static void loadLibraries() {
        // Nothing to load: the engine is this stand-in, not libvlc.so.
    }

    @Implementation
    protected static String version() {
        return VERSION;
    }

    @Implementation
    protected static int majorVersion() {
        return Integer.parseInt(VERSION.substring(0, VERSION.indexOf('.')));
    }

    @Implementation
    protected void nativeNew(String[] options, String homePath) {
        this.options = Collections.unmodifiableList(Arrays.asList(options.clone()));
    }

    @Implementation
    protected void nativeSetUserAgent(String name, String http) {
        this.httpUserAgent = http;
    }

    @Implementation
    protected void nativeRelease() {
        released = true;
    }

    /** The options LibVLC was created with, including the ones the Java API adds (--aout=…). */
    public List<String> options() {
        return options;
    }

    public boolean isNativeReleased() {
        return released;
    }

    /** Value of the last "--name=value" option, or null. */
    public String option(String name) {
        String prefix = "--" + name + "=";
        String value = null;
        for (String option : options) {
            if (option.startsWith(prefix)) value = option.substring(prefix.length());
        }
        return value;
    }

    /** libVLC's --network-caching, 1000 ms unless set. */
    long networkCachingMs() {
        String value = option("network-caching");
        try {
            return value == null ? 1000 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    String httpUserAgent() {
        String ua = httpUserAgent;
        return ua != null ? ua : "VLC/" + VERSION + " LibVLC/" + VERSION;
    }
}
