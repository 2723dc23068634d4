/*
 * Stand-in for the camera device's screen side: Robolectric never creates a SurfaceView's
 * surface. Here, as a window would, the surface is created once the view is attached: each
 * holder callback hears surfaceCreated, then surfaceChanged, on the main looper. It is destroyed
 * as the view is detached: each callback hears surfaceDestroyed.
 */
package stubs;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        realView.post(new Runnable() {
            @Override
            public void run() {
                FakeSurfaceHolder holder = getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(holder.getRequestedFormat(), realView.getWidth(), realView.getHeight());
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }
}
