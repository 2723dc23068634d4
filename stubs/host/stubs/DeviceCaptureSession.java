/*
 * Stand-in for the camera device's capture session: Robolectric's never completes a request. Here
 * a repeating request makes a frame every FRAME_INTERVAL_MS on the given handler, until it is
 * stopped, aborted or replaced, or the session closes: the frame is drawn into each target surface
 * (an ImageReader gets an image) and onCaptureCompleted follows.
 */
package stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {

    static final long FRAME_INTERVAL_MS = 33;

    @RealObject
    private CameraCaptureSessionImpl session;
    private Handler frameHandler = null;
    private Runnable nextFrame = null;

    @Implementation
    @Override
    protected int setRepeatingRequest(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                                      final Handler handler) {
        stopFrames();
        frameHandler = handler;
        nextFrame = new Runnable() {
            @Override
            public void run() {
                for (Surface target : request.getTargets()) {
                    if (target != null) {
                        Canvas canvas = target.lockCanvas(null);
                        target.unlockCanvasAndPost(canvas);
                    }
                }
                callback.onCaptureCompleted(session, request, null);
                if (nextFrame == this) {
                    handler.postDelayed(this, FRAME_INTERVAL_MS);
                }
            }
        };
        handler.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        stopFrames();
    }

    @Implementation
    protected void abortCaptures() {
        stopFrames();
    }

    @Implementation
    @Override
    protected void close() {
        stopFrames();
        super.close();
    }

    private void stopFrames() {
        if (nextFrame != null) {
            frameHandler.removeCallbacks(nextFrame);
            nextFrame = null;
        }
    }
}
