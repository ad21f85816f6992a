/*
 * Stand-in for the native side of libVLC's Dialog API (part of the libVLC native engine stand-in,
 * see ShadowVlcMediaPlayer): nativeSetCallbacks records which LibVLC instances want dialogs, and
 * the engine raises its error dialogs (an input that can't be opened) through the Java API's own
 * displayErrorFromNative, as libVLC does, when the app has set callbacks.
 */
package stubs.vlc;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.interfaces.ILibVLC;

@Implements(value = Dialog.class, isInAndroidSdk = false)
public class ShadowVlcDialog {
    private static final Set<ILibVLC> withCallbacks = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    @Implementation
    protected static void nativeSetCallbacks(ILibVLC libVLC, boolean enabled) {
        if (enabled) withCallbacks.add(libVLC); else withCallbacks.remove(libVLC);
    }

    /** Shows an error dialog to the app's Dialog.Callbacks; false when none are set. */
    static boolean displayError(ILibVLC libVLC, String title, String text) {
        if (libVLC == null || !withCallbacks.contains(libVLC)) return false;
        ReflectionHelpers.callStaticMethod(Dialog.class, "displayErrorFromNative",
                ClassParameter.from(String.class, title),
                ClassParameter.from(String.class, text));
        return true;
    }

    @Resetter
    public static void reset() {
        withCallbacks.clear();
    }
}
