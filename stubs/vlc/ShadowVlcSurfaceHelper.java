/*
 * Stand-in for the device's display as libVLC's video output sees it (part of the libVLC native
 * engine stand-in, see ShadowVlcMediaPlayer): on a device a SurfaceView gets its Surface from the
 * compositor once it is in a window, and AWindow's SurfaceHelper takes it from the holder. Under
 * Robolectric the holder has no Surface (getSurface() is null), so VLCVideoLayout's views would
 * never get one. Here each of them gets a Surface of its own (over a SurfaceTexture; under NATIVE
 * graphics, where that one is not valid, over an ImageReader) when it is
 * in a window, now or once attached, and goes on through SurfaceHelper's own setSurface, so
 * AWindow's surface callbacks (MediaPlayer's deferred play) run as on a device. A Surface made here
 * is released with the helper, as the compositor takes back a view's own.
 */
package stubs.vlc;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.AWindow;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "org.videolan.libvlc.AWindow$SurfaceHelper", isInAndroidSdk = false)
public class ShadowVlcSurfaceHelper {
    @RealObject private Object helper;
    /** The Surface made here for the view (over its texture), if one was. */
    private Surface own;
    private SurfaceTexture texture;
    private ImageReader reader;

    @Implementation
    protected void attachSurfaceView() {
        SurfaceView view = ReflectionHelpers.getField(helper, "mSurfaceView");
        SurfaceHolder holder = ReflectionHelpers.getField(helper, "mSurfaceHolder");
        SurfaceHolder.Callback callback = ReflectionHelpers.getField(helper, "mSurfaceHolderCallback");
        holder.addCallback(callback);
        Surface surface = holder.getSurface();
        if (surface != null) {
            setSurface(surface);
        } else if (view.isAttachedToWindow()) {
            setSurface(made());
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    AWindow window = ReflectionHelpers.getField(helper, "this$0");
                    // Only while the views are still attached to libVLC and this one has none yet.
                    if (window.areViewsAttached() && ReflectionHelpers.getField(helper, "mSurface") == null) {
                        setSurface(made());
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    @Implementation
    protected void release() {
        reflector(SurfaceHelperReflector.class, helper).release();
        if (own != null) {
            own.release();
            texture.release();
        }
        if (reader != null) reader.close();
        own = null;
        texture = null;
        reader = null;
    }

    private Surface made() {
        texture = new SurfaceTexture(false);
        own = new Surface(texture);
        if (own.isValid()) return own;
        // SurfaceHelper takes only a valid Surface; the size is the view's, as a device gives it.
        SurfaceView view = ReflectionHelpers.getField(helper, "mSurfaceView");
        reader = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2);
        return reader.getSurface();
    }

    @ForType(className = "org.videolan.libvlc.AWindow$SurfaceHelper")
    interface SurfaceHelperReflector {
        @Direct
        void release();
    }

    private void setSurface(Surface surface) {
        ReflectionHelpers.callInstanceMethod(helper, "setSurface", ClassParameter.from(Surface.class, surface));
    }
}
