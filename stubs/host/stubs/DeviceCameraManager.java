/*
 * Stand-in for the camera device: as the real CameraManager does, and Robolectric's does not, a
 * newly registered availability callback hears at once of each camera there is.
 */
package stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class DeviceCameraManager extends ShadowCameraManager {

    @Implementation
    @Override
    protected void registerAvailabilityCallback(final CameraManager.AvailabilityCallback callback, Handler handler) {
        super.registerAvailabilityCallback(callback, handler);
        try {
            for (final String cameraId : getCameraIdList()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCameraAvailable(cameraId);
                    }
                });
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
