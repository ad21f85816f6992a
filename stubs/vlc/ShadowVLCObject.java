/*
 * Stand-in for the native side of libVLC's VLCObject (part of the libVLC native engine stand-in,
 * see ShadowVlcMediaPlayer): libvlc-all 3.6.0's Java API needs libvlcjni.so, which has no build
 * for this host. The native event bridge is stood in for here: events of the stand-in engine enter
 * through the Java API's own dispatchEventFromNative, as libVLC's event thread calls it, until
 * nativeDetachEvents (VLCObject.release) detaches them.
 */
package stubs.vlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "org.videolan.libvlc.VLCObject", isInAndroidSdk = false)
public class ShadowVLCObject {
    @RealObject protected Object realObject;

    private volatile boolean eventsDetached;

    @Implementation
    protected void nativeDetachEvents() {
        eventsDetached = true;
    }

    /** Hands an event to the Java API as libVLC's event callback does. */
    protected void dispatch(int type, long arg1, long arg2, float argf1, String args1) {
        if (eventsDetached) return;
        try {
            ReflectionHelpers.callInstanceMethod(Class.forName("org.videolan.libvlc.VLCObject", false,
                            realObject.getClass().getClassLoader()), realObject, "dispatchEventFromNative",
                    ClassParameter.from(int.class, type),
                    ClassParameter.from(long.class, arg1),
                    ClassParameter.from(long.class, arg2),
                    ClassParameter.from(float.class, argf1),
                    ClassParameter.from(String.class, args1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
